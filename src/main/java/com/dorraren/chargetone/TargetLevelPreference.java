package com.dorraren.chargetone;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/** The custom target level, 1 to 100 %, picked with a SeekBar in a dialog and stored as an int. */
@SuppressWarnings("deprecation")
public class TargetLevelPreference extends DialogPreference {

    private SeekBar seekBar;
    private int level;

    public TargetLevelPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 50);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        setLevel(restorePersistedValue ? getPersistedInt(level) : (Integer) defaultValue);
    }

    @Override
    protected View onCreateDialogView() {
        seekBar = new SeekBar(getContext());
        seekBar.setMax(99);
        seekBar.setProgress(level - 1);
        return seekBar;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        int newLevel = seekBar.getProgress() + 1;
        if (positiveResult && callChangeListener(newLevel)) {
            setLevel(newLevel);
        }
    }

    private void setLevel(int newLevel) {
        level = newLevel;
        persistInt(newLevel);
        setSummary(newLevel + " %");
    }
}
