/*
 * Rename dialog whose OK button is enabled only for a name that is non-blank, differs from the
 * starting name and passes the caller's NameChangedListener check. Validation runs on every text
 * change and shows a message under the field for blank or rejected names. Both buttons report to
 * the same caller listener, which tells them apart by button id and reads the result through
 * getNewName.
 */
package com.gartevel.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

public class NewRenameDialog extends AlertDialog {

    private EditText mPlaylistName = null;

    private TextView mTextViewValidate = null;

    private String mOriginalName = null;
    
    private NameChangedListener mNameChangedListener = null;
    
    /**
     * Forces the soft keyboard visible whenever the name field gains focus.
     */
    private View.OnFocusChangeListener mEditTextFocusChangeListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus)  {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }
    };
    
    protected NewRenameDialog(Context context, int titleID, int textID, String name,DialogInterface.OnClickListener listener, NameChangedListener nameChangedListener) {
        super(context);
        
        mOriginalName = name;
        mNameChangedListener = nameChangedListener;
    
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.new_rename_dialog, null);
        // OK and Cancel share one listener, so the caller must check which button fired.
        setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.dialog_button_ok), listener); 
        setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.dialog_button_cancel), listener); 

        setTitle(titleID);
        TextView tv = (TextView)view.findViewById(R.id.new_rename_text);
        tv.setText(textID);
        
        mPlaylistName = (EditText)view.findViewById(R.id.new_rename_name);
        mPlaylistName.setText(mOriginalName);
        mPlaylistName.setSelectAllOnFocus(true);
        // The watcher is added after the initial setText, so filling in the original name does not
        // trigger validation.
        mPlaylistName.addTextChangedListener(mTextWatcher);
        mPlaylistName.setOnFocusChangeListener(mEditTextFocusChangeListener);
        
        mTextViewValidate = (TextView)view.findViewById(R.id.new_rename_validate);
        
        setView(view);
    }
    
    private void enableOKButton(boolean enable) {
        getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enable);
    }
    
    private TextWatcher mTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {}
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {}
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            String validText = null;
            boolean isValidatePass = true;
            boolean showValidateText = false;
            
            String newName = s.toString();
            
            // A name of only spaces counts as empty and shows the empty-name message.
            if (newName.trim().length() <= 0) {
                isValidatePass = false;
                showValidateText = true;
                validText = getContext().getString(R.string.text_name_is_empty);
            }
            else if (newName.equals(mOriginalName)) {
                isValidatePass = false;
                showValidateText = false;
            }
            else if (!mNameChangedListener.isValidateName(newName)){
                isValidatePass = false;
                showValidateText = true;
                validText = String.format(getContext().getString(R.string.new_playlist_already_exists), newName);
            }
                
            enableOKButton(isValidatePass);
            
            if (showValidateText) {
                mTextViewValidate.setText(validText);
                mTextViewValidate.setVisibility(View.VISIBLE);
            }
            else {
                mTextViewValidate.setVisibility(View.GONE);    
            }
            }
    };

    public String getNewName() {
        // Returns the text as typed, without trimming.
        return mPlaylistName.getText().toString();
    }
    
}
