/*
 * Shows a vertical list of locales and passes the user's choice to its host. onAttach keeps the
 * host context as the listener only if it implements LocaleSelectionListener, and onDetach clears
 * it. onCreateView hands the current listener to LocaleAdapter, and that listener may be null. The
 * adapter therefore keeps whatever listener existed when the view was created.
 */
package com.garmin.android.lib.legal;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

public final class LegalLocalesFragment extends Fragment {
    /**
     * Shared factory. newInstance takes no arguments, so the fragment is created without any
     * bundle arguments.
     */
    public static final Factory Companion = new Factory();
    private LocaleSelectionListener listener;

    public interface LocaleSelectionListener {
        void onLocaleSelected(LegalLocale legalLocale);
    }

    public static final class Factory {
        private Factory() {
        }

        public final LegalLocalesFragment newInstance() {
            return new LegalLocalesFragment();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onAttach(Context context) {
        Objects.requireNonNull(context, "context");
        super.onAttach(context);
        if (context instanceof LocaleSelectionListener) {
            this.listener = (LocaleSelectionListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Objects.requireNonNull(layoutInflater, "inflater");
        View inflate = layoutInflater.inflate(LegalLayoutResources.localesList, viewGroup, false);
        // If the inflated root is not a RecyclerView, it is returned with no layout manager and no
        // adapter.
        if (inflate instanceof RecyclerView) {
            RecyclerView recyclerView = (RecyclerView) inflate;
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
            recyclerView.setAdapter(new LocaleAdapter(this.listener));
        }
        return inflate;
    }
}
