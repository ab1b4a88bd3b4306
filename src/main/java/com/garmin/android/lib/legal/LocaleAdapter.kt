/*
 * Lists every locale returned by LegalLocale.all() in a RecyclerView, one row per locale showing
 * its display name. Each bound row carries its locale in the view tag, and one shared click
 * listener reads that tag and passes the locale to the optional selection listener; with a null
 * listener, clicks do nothing.
 */
package com.garmin.android.lib.legal

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

internal class LocaleAdapter(private val listener: LegalLocalesFragment.LocaleSelectionListener?) :
        RecyclerView.Adapter<LocaleAdapter.LocaleViewHolder>() {

    private val locales = LegalLocale.all()

    private val clickListener = View.OnClickListener {
        val legalLocale = it.tag as LegalLocale
        listener?.onLocaleSelected(legalLocale)
    }

    override fun onBindViewHolder(holder: LocaleViewHolder, position: Int) {
        val legalLocale = locales[position]
        holder.nameView.text = legalLocale.displayName()
        // The tag is reset on every bind, so a recycled row always reports the locale it currently
        // shows.
        holder.rowView.tag = legalLocale
        holder.rowView.setOnClickListener(clickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LocaleViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(LegalLayoutResources.localeRow, parent, false)
        return LocaleViewHolder(view)
    }

    override fun getItemCount() = locales.size

    internal inner class LocaleViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val rowView: View = view

        val nameView: TextView = view.findViewById(R.id.legal_country_name)
    }
}
