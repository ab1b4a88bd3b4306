package support.legal;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

/**
 * Where this device holds the app's legal documents: the legal assets bundled with the app.
 */
public final class LegalResources {
    private static final String LEGAL_ASSET_DIR = "eula";

    private LegalResources() {
    }

    /**
     * @return the Uri of the bundled legal documents, or null when the app bundles none.
     */
    public static Uri getDeviceLegalDocumentUri(Context context) {
        try {
            String[] files = context.getAssets().list(LEGAL_ASSET_DIR);
            if (files != null && files.length > 0) {
                return Uri.parse("file:///android_asset/" + LEGAL_ASSET_DIR + "/");
            }
        } catch (IOException e) {
            // unreadable assets count as none
        }
        return null;
    }
}
