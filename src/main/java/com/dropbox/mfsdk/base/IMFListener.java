/*
 * Implemented by the game; every SDK result ends here, tagged by type.
 */
package com.dropbox.mfsdk.base;

/**
 * Implemented by the game. type 3 is pay, type 4 is an account switch.
 */
public interface IMFListener {
    void onSuccess(int type, String msg);

    void onFailed(int type, int code, String msg);
}
