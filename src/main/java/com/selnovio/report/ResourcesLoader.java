/*
 * Keeps a single process-wide loader holding an Android Context and reads raw resources by name
 * into byte arrays. get returns null until init has run, and only the Context from the first init
 * call is kept.
 */
package com.selnovio.report;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import util.StreamUtils;

public class ResourcesLoader {

    private static ResourcesLoader resourcesLoader;

    private Context context;

    public static ResourcesLoader get() {
        return resourcesLoader;
    }

    public static void init(Context context) {
        if (resourcesLoader == null) {
            resourcesLoader = new ResourcesLoader(context);
        }
    }

    private ResourcesLoader(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public final byte[] readRawResource(String rawResourceName) {
        InputStream is = null;
        try {
            // getIdentifier gives 0 for an unknown name, and openRawResource then throws
            // Resources.NotFoundException, which is not caught here.
            int rawResId = context.getResources().getIdentifier(rawResourceName, "raw", context.getPackageName());
            is = context.getResources().openRawResource(rawResId);
            return StreamUtils.readBytes(is);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            StreamUtils.closeQuietly(is);
        }
    }

}
