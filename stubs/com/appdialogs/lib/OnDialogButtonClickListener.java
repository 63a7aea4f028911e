// Stand-in for the exit-promotion library's button listener.
package com.appdialogs.lib;

public interface OnDialogButtonClickListener {
    void onButtonClick(int index);
}
