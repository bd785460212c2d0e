/*
 * Shows a dialog that asks for a stream name and URL and checks both as they are typed. Each edit
 * runs its field's check, shows or hides a message, and enables OK only when the name is non-blank
 * and the URL starts with a known protocol prefix. OK and Cancel both report to the one listener
 * passed in. A check box, which callers can hide, stores whether the save-stream prompt should
 * appear again.
 */
package com.gartevel.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

public class AddStreamUrlDialog extends AlertDialog{

	private EditText mEditName = null;
	private EditText mEditUrl = null;
	private TextView mTextViewValidate = null;
	private CheckBox mCheckBoxNotShow = null;
		
	protected AddStreamUrlDialog(Context context, OnClickListener listener, int titleID, String name, String url) {
		super(context);
		final LayoutInflater inflater = LayoutInflater.from(context);
		final View view = inflater.inflate(R.layout.add_stream_url_dialog, null);
			
		setTitle(titleID);
		// Both buttons share the caller's listener, which tells them apart by the button argument.
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.dialog_button_ok), listener);
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.dialog_button_cancel), listener);
		
		mEditName = (EditText)view.findViewById(R.id.editTextName);
		// Text is set before the watchers are attached, so these initial values do not trigger
		// validation.
		mEditName.setText(name);
		mEditName.setSelectAllOnFocus(true);
		mEditName.addTextChangedListener(mTextWatcherName);
		mEditName.setOnFocusChangeListener(mEditTextFocusChangeListener);
		
		mEditUrl = (EditText)view.findViewById(R.id.editTextUrl);
		if (url != null){
			mEditUrl.setText(url);
		}
		mEditUrl.addTextChangedListener(mTextWatcherUrl);
		
		mCheckBoxNotShow = (CheckBox)view.findViewById(R.id.checkBoxNoShow);
		mCheckBoxNotShow.setOnCheckedChangeListener(mCheckedChangeListener);
		mTextViewValidate = (TextView)view.findViewById(R.id.add_url_validate);
		
		setView(view);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	}
	
	public String getName(){
		return mEditName.getText().toString();
	}
	
	public String getUrl(){
		return mEditUrl.getText().toString();
	}
	
	public void showCheckBox(boolean show){
		mCheckBoxNotShow.setVisibility(show?View.VISIBLE:View.GONE);
	}
	
	/**
	 * Also enables or disables OK: it is on only while both fields pass their own checks.
	 */
	private void showValidateText(boolean show, String text, boolean enabledOK){
		
		if (show){
			mTextViewValidate.setVisibility(View.VISIBLE);
			mTextViewValidate.setText(text);
		}else{
			mTextViewValidate.setVisibility(View.GONE);
		}

		
		final Button btn = getButton(DialogInterface.BUTTON_POSITIVE);
		// Both fields are checked again here whichever watcher called, so a valid name can't
		// enable OK while the URL is bad, and the reverse.
		btn.setEnabled(enabledOK && getName().trim().length() > 0 && isValidateUrl(getUrl()));
	}
	
	private boolean isValidateUrl(String url){
		url = url.trim();
		boolean ret = false;
		for (String protocol : Constants.mStreamProtocolPerfix){
			if ( url.toLowerCase().indexOf(protocol) == 0){
				ret = true;
				break;
			}
		}
		
		return ret;
	}
	
	private View.OnFocusChangeListener mEditTextFocusChangeListener = new View.OnFocusChangeListener(){

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus){
				// Forces the soft keyboard to stay visible while the name field has focus.
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		}
	};
	
	private TextWatcher mTextWatcherName = new TextWatcher(){

		@Override
		public void afterTextChanged(Editable arg0) {
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String name = s.toString();
			boolean enabledOK = true;
			boolean showValidate = false;
			String text = null;
			
			// A blank or whitespace-only name hides nothing and disables OK with the empty-name
			// message.
			if (name.trim().length() <= 0){
				text = getContext().getString(R.string.msg_stream_name_is_empty);
				showValidate = true;
				enabledOK = false;
			}
			
			showValidateText(showValidate, text, enabledOK);		
		}	
	};
	
	private TextWatcher mTextWatcherUrl = new TextWatcher(){

		@Override
		public void afterTextChanged(Editable arg0) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			String name = s.toString();
			boolean enabledOK = true;
			boolean showValidate = false;
			String text = null;
			
			// An empty URL and a URL with an unknown prefix get different messages; both disable
			// OK.
			if (name.trim().length() <= 0){
				text = getContext().getString(R.string.msg_stream_url_empty);
				showValidate = true;
				enabledOK = false;
			}else{
				if (!isValidateUrl(name)){
					text = getContext().getString(R.string.msg_stream_url_invalid);
					showValidate = true;
					enabledOK = false;
				}
			}
			
			showValidateText(showValidate, text, enabledOK);		
		}
		
	};
	
	private CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
			SharedPreferences.Editor editor = prefs.edit();
			// Stored inverted: ticking "do not show" writes false for the show-prompt key. commit
			// writes synchronously.
			editor.putBoolean("pref_key_show_save_stream_prompt", !arg1);
			editor.commit();
			}
		};

}
