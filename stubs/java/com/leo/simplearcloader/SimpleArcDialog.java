// Stand-in for com.leo.simplearcloader.SimpleArcDialog: a plain Dialog showing an indeterminate
// ProgressBar; the configuration it is given is only stored.
package com.leo.simplearcloader;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

public class SimpleArcDialog extends Dialog {

    private ArcConfiguration configuration;

    public SimpleArcDialog(Context context) {
        super(context);
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        setContentView(progressBar);
    }

    public void setConfiguration(ArcConfiguration configuration) {
        this.configuration = configuration;
    }
}
