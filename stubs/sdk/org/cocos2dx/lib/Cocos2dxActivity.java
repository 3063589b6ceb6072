package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Stand-in for the cocos2d-x engine's activity (the engine is not rebuilt here). The game's activity
 * builds its own views and GL surface, so this adds nothing to Activity.
 */
public class Cocos2dxActivity extends Activity {
}
