/*
 * Callback for an operation's success, its failure with a MilatroError, or its progress as a
 * percentage.
 */
package com.milatro.listener;

import com.milatro.exception.MilatroError;

public interface StatusListener {
    void onSuccess();

    void onError(MilatroError error);

    void onProgress(int percentage);
}
