/*
 * Lets the user set a sensitivity seek bar and an auto-login checkbox and stores both in private
 * SharedPreferences. initView wires the widgets, readConfig loads stored values into them, the
 * seek bar listener mirrors the bar into cur_progress, and the save click writes both values and
 * closes the screen.
 */
package com.lenovo.homecloudpad;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;

public class Settings extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private Button mSave;
    private SeekBar mousesens;
    private CheckBox mAutoLogin;
    /**
     * Last value reported by the bar; this field, not the bar, is what gets saved.
     */
    private int cur_progress = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        // initView must run before readConfig, which writes into the widgets it finds.
        this.initView();
        this.readConfig();
    }

    private void initView() {
        mSave = (Button) findViewById(R.id.save);
        mousesens = (SeekBar) findViewById(R.id.mouse_sens);
        mAutoLogin = (CheckBox) findViewById(R.id.auto_login);
        mSave.setOnClickListener(this);
        mousesens.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
        // Also fires when readConfig's setProgress changes the value, so a stored value is kept if
        // the user saves without moving the bar.
        cur_progress = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekbar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekbar) {
    }

    @Override
    public void onClick(View v) {
        // Only the save button has this listener, so any click saves and finishes.
        saveConfig();
    }

    private void readConfig() {
        SharedPreferences mPreferences = getSharedPreferences("com.neusoft.wifimouse",
                MODE_PRIVATE);
        // 60 and false are used when nothing has been saved yet.
        mousesens.setProgress(mPreferences.getInt("progress", 60));
        mAutoLogin.setChecked(mPreferences.getBoolean("autocs", false));
    }

    private void saveConfig() {
        SharedPreferences mPreferences = getSharedPreferences("com.neusoft.wifimouse",
                MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPreferences.edit();
        mEditor.putInt("progress", cur_progress);
        mEditor.commit();
        mEditor.putBoolean("autocs", mAutoLogin.isChecked());
        mEditor.commit();
        this.finish();
    }
}
