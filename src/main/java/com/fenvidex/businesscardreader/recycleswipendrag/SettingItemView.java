package com.fenvidex.businesscardreader.recycleswipendrag;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvidex.businesscardreader.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Row view for one editable field. The layout tag holds the field set as a JSON string, and the
 * row shows either the edit field or the text view, never both.
 */
public class SettingItemView extends LinearLayout
{
    private static final String LOG_TAG = "SettingItemView";
    private LinearLayout itemLayout;
    private TextView mTitle;
    public  Button     mButton;
    private EditText   mEditText;
    public  TextView   mTextView;
    Context mContext;
    int id;

    private List<Object> itemsList;

    // onClick for changing enum fields
    private OnClickListener textViewOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View view)
        {
            try {
                String tag = (String)itemLayout.getTag();
                JSONObject joFieldSet = new JSONObject(tag);
                RecycleUtils.showDialogForEnumerateType(mContext, joFieldSet, mTextView, null, itemLayout);

            }
            catch (JSONException e)
            {
                Log.e(LOG_TAG, "textViewOnClickListener() E: " +  e.getMessage());
            }

        }
    };

    public SettingItemView(Context context)
    {
        super(context);
        mContext = context;
        inflate(context, R.layout.cust_field_row_edit_item, this);
        mTitle = (TextView)findViewById(R.id.itemNameTitle);
        mTextView = (TextView)findViewById(R.id.itemTV);
        mEditText = (EditText)findViewById(R.id.itemEdit);
        itemLayout = (LinearLayout) findViewById(R.id.itemLayout);
        mButton = (Button) findViewById(R.id.itemNameBtn);
        // The button's tag is the row itself, so a click handler given only the button can get
        // back to this row.
        mButton.setTag(this);
        // open enum dialog on click
        mTextView.setOnClickListener(textViewOnClickListener);
        // Button text is drawn with the font from this asset file. createFromAsset throws if the
        // file is not in the assets.
        mButton.setTypeface(Typeface.createFromAsset(context.getAssets(), "fontawesome-webfont.ttf"));
    }

    public String getEditText()
    {
        return mEditText.getText().toString().trim();
    }

    public String getEditTextTag() {
        return (String)mEditText.getTag();
    }

    public EditText getEditTextView() {
        return mEditText;
    }

    public String getLayoutTag() {
        return (String)itemLayout.getTag();
    }

    // hide SettingItemView if visible == false
    public void hideLayout(boolean visible) {
        // GONE, unlike setButtonVisible, so a hidden row takes no space in the list.
        itemLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setButtonTitle(String title)
    {
        mButton.setText(title);
    }

    // visible  mButton if visible == true else invisible
    public void setButtonVisible(boolean visible)
    {
        // INVISIBLE keeps the button's space, so the row layout does not shift when it is toggled.
        mButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    // set item text field tag by tag
    public void setEditTextTag(String tag) {
        mEditText.setTag(tag);
    }
    // set item id
    public void setItemId(int id) {
        this.id = id;
    }

    public void setItemList(List<Object> list) {
        itemsList = list;
    }

    // set item layout tag as fieldSet (json format string)
    public void setLayoutTag(String tag) {
        itemLayout.setTag(tag);
    }

    // set item edit text field with text
    public void setTextEdit(String text)
    {
        mEditText.setText(text);
    }

    // in case it is enumerated field set default value but only, when text is empty
    // if no has value set it as is
    public void setTextView(String text)
    {
        Log.d(LOG_TAG,"set Text  ======= " + text);
        // The campaign rule reads the edit text tag, so setEditTextTag must be called before this
        // method for it to apply.
        String edtTag = getEditTextTag();
        // Empty or null text becomes the enum default. For the campaign field it becomes the
        // "select" prompt instead.
        if (TextUtils.isEmpty(text)) {
            text = RecycleUtils.enumDefault(mContext);
            if ("tp_campaign".equalsIgnoreCase(edtTag))
                text = mContext.getResources().getString(R.string.select);
        }
        mTextView.setText(text);
    }

    // set text view value to tag
    public void setTextViewTag(String tag) {
        mTextView.setTag(tag);
    }
    // set item title text field with text
    public void setTitle(String text)
    {
        mTitle.setText(text);
    }
    // set item title tag by tag
    public void setTitleTag(String tag) {
        mTitle.setTag(tag);
    }

    // hide or visible item text field or edit field
    public void setVisibleText(boolean visibleText)
    {
        // Exactly one of the two views is visible after this call.
        if (visibleText) {
            mEditText.setVisibility(View.GONE);
            mTextView.setVisibility(View.VISIBLE);
        } else {
            mEditText.setVisibility(View.VISIBLE);
            mTextView.setVisibility(View.GONE);
        }
    }
    // get field set as json from the item layout tag
    public JSONObject succGetFieldSet()
    {
        JSONObject joFieldSet = null;
        try {
            String tag = (String)itemLayout.getTag();

            if (TextUtils.isEmpty(tag))
                throw new Exception("Empty Field Set");

            joFieldSet = new JSONObject(tag);
        } catch (Exception e) {
            joFieldSet = null;
            Log.e(LOG_TAG,"succGetFieldSet E: "  + e.getMessage());
        } finally {
            return joFieldSet;
        }
    }
}
