package org.libsdl.app;

import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher activity: asks for the game data on start and hands picker results to the importer.
 */
public class MainActivity extends SDLActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GameImporter.requestImport(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!GameImporter.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
