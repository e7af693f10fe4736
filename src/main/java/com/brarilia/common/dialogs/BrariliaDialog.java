/*
 * A DialogFragment whose content is assembled before it is shown: the Builder forwards each
 * setting to one instance, which stores it in fields, and onCreateView inflates a fixed layout and
 * binds those fields into it. Buttons sit in frames whose click listener is the dialog itself, and
 * onClick routes each click by view id, dismissing after button clicks but not after item clicks.
 * Added items and custom views go into one vertical LinearLayout that the first addition creates.
 * Cancelability is recorded by the setter and applied only in onCreate, so settings belong before
 * showing.
 */
package com.brarilia.common.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brarilia.common.R;

/**
 * Dialog customizable
 */
public class BrariliaDialog extends DialogFragment implements View.OnClickListener, ExpandableListView.OnGroupExpandListener
{

    private static final String logTag = BrariliaDialog.class.getSimpleName();
    private boolean showDivider;
    /**
     * A color resource id, not a color value; 0 leaves the choice to the default rule in
     * setupButtons.
     */
    private int positiveTextColor;
    private Drawable icon;
    private int messageGravity;
    private CharSequence message;
    private CharSequence title;
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;
    private View.OnClickListener middleListener;
    private View positiveButton;
    private View negativeButton;
    private View middleButton;
    private LinearLayout customContent;
    /**
     * When false, onCreateView clears the window's dimming flag.
     */
    private boolean dimBehind = true;
    /**
     * Item listeners keyed by view id; created with the first item that has a listener, so it
     * stays null for dialogs without clickable items.
     */
    private SparseArray<View.OnClickListener> clickListeners;
    /**
     * Recorded by setCancelable and handed to the framework in onCreate.
     */
    private boolean cancelable = true;
    /**
     * When true, bindViews hides the positive frame and skips setupButtons, so no button frame is
     * filled or wired.
     */
    private boolean hidePositiveButton = false;
    private DialogInterface.OnDismissListener dismissListener;
    private ExpandableListView expandableList;

    /**
     * Shared by every instance and used whenever no icon was set.
     */
    private static int defaultIcon = R.drawable.icon;

    /**
     * Affects dialogs whose views are bound after this call, since bindViews reads the field at
     * that point.
     */
    public static void setDefaultIcon(int icon)
    {
        defaultIcon = icon;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Calls the superclass version directly, since the override of setCancelable in this class
        // only records the flag.
        super.setCancelable(cancelable);
        // Removes the platform title bar; the title is shown by the layout's own title view in
        // bindViews.
        setStyle(STYLE_NO_TITLE, R.style.DialogNoTitle);
        // The retained instance keeps the stored fields and views across configuration changes;
        // onDestroyView handles the matching dismiss message.
        setRetainInstance(true);
    }

    public void show(FragmentManager fm)
    {
        // The class's simple name serves as the fragment tag.
        super.show(fm, logTag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.dialog_layout, container, false);
        Window window = getDialog().getWindow();

        // A transparent window background lets the inflated layout draw its own background and
        // shape.
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        if (!dimBehind)
        {
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        bindViews(root);

        return root;
    }

    private void bindViews(View root)
    {

        // The title and description are only made visible when their text is non-empty; otherwise
        // they keep the visibility declared in dialog_layout.
        ImageView imgIcon = (ImageView) root.findViewById(R.id.icon);
        TextView tvTitle = (TextView) root.findViewById(R.id.title);
        TextView tvDesc = (TextView) root.findViewById(R.id.desc);
        if (icon != null)
        {
            imgIcon.setImageDrawable(icon);
        }
        else
        {
            imgIcon.setImageResource(defaultIcon);
        }
        if (!TextUtils.isEmpty(title))
        {
            tvTitle.setText(title);
            tvTitle.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(message))
        {
            tvDesc.setText(message);
            // Gravity arrives together with the message; the Builder's plain setMessage passes
            // Gravity.CENTER.
            tvDesc.setGravity(messageGravity);
            tvDesc.setVisibility(View.VISIBLE);
        }
        if (showDivider)
        {
            root.findViewById(R.id.content_divider).setVisibility(View.VISIBLE);
        }
        if (customContent != null)
        {
            // All items and custom views share one container, which is attached to this frame
            // here.
            ViewGroup frame = (ViewGroup) root.findViewById(R.id.ll_custom_content);
            frame.setVisibility(View.VISIBLE);
            frame.addView(customContent);
        }

        if (!hidePositiveButton)
        {
            setupButtons(root);
        }
        else
        {
            root.findViewById(R.id.btn_positive).setVisibility(View.GONE);
        }

    }

    @Override
    public void setCancelable(boolean cancelable)
    {
        this.cancelable = cancelable;
    }

    private void setupButtons(View root)
    {
        // The click listener goes on the frame, not on the button view, so onClick sees the
        // frame's id btn_positive.
        ViewGroup btnFrame = (ViewGroup) root.findViewById(R.id.btn_positive);
        if (positiveButton == null)
        {
            // Without an explicit positive button, an OK button is inflated from the fragment's
            // activity.
            positiveButton = createButton(getActivity(), getString(R.string.OK), 0);
        }

        btnFrame.addView(positiveButton);
        btnFrame.setOnClickListener(this);
        TextView tv = (TextView) btnFrame.findViewById(R.id.btn_text);

        // An explicit color wins; otherwise the text turns green only when a second button exists.
        // Example: OK plus Cancel with textColor 0 gives green; a lone OK keeps the layout's
        // color.
        if (positiveTextColor != 0)
        {
            tv.setTextColor(getResources().getColor(positiveTextColor));
        }
        else if (negativeButton != null || middleButton != null)
        {
            tv.setTextColor(getResources().getColor(R.color.dialog_btn_text_green));
        }

        // The negative and middle frames and their dividers are shown only when those buttons
        // exist.
        if (negativeButton != null)
        {
            btnFrame = (ViewGroup) root.findViewById(R.id.btn_negative);
            btnFrame.addView(negativeButton);
            btnFrame.setOnClickListener(this);
            btnFrame.setVisibility(View.VISIBLE);
            root.findViewById(R.id.btn_divider1).setVisibility(View.VISIBLE);
        }
        if (middleButton != null)
        {
            btnFrame = (ViewGroup) root.findViewById(R.id.btn_middle);
            btnFrame.addView(middleButton);
            btnFrame.setOnClickListener(this);
            btnFrame.setVisibility(View.VISIBLE);
            root.findViewById(R.id.btn_divider2).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        // The extra listener runs after the fragment's own dismiss handling.
        if (dismissListener != null)
        {
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onDestroyView()
    {
        // With a retained instance, the dialog's dismiss message would be sent as the view is torn
        // down on a configuration change and close the dialog; clearing it keeps the dialog open
        // across that change.
        if (getDialog() != null && getRetainInstance())
        {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    public void setIcon(Drawable drawable)
    {
        this.icon = drawable;
    }

    public void setTitle(CharSequence title)
    {
        this.title = title;
    }

    public void setMessage(CharSequence message, int gravity)
    {
        this.message = message;
        // Gravity applies to the description view only.
        this.messageGravity = gravity;
    }

    /**
     * The first item creates the vertical container. The id argument is stored as the tag and, for
     * an item with a listener, becomes its view id, which keys the listener.
     */
    public void addTextItem(Context ctx, int resStr, int textColor, int id, View.OnClickListener listener)
    {
        // Same lazy container setup as addCustomView and addCheckboxItem.
        if (customContent == null)
        {
            customContent = new LinearLayout(ctx);
            customContent.setOrientation(LinearLayout.VERTICAL);
        }

        // Inflated against the container for its layout params, then attached explicitly.
        View textItem = LayoutInflater.from(ctx).inflate(R.layout.dialog_text_view, customContent, false);
        textItem.setTag(id);
        TextView tvDialog = (TextView) textItem.findViewById(R.id.tv_dialog);
        tvDialog.setText(resStr);
        tvDialog.setTextColor(ctx.getResources().getColor(textColor));
        customContent.addView(textItem);
        if (clickListeners == null && listener != null)
        {
            clickListeners = new SparseArray<View.OnClickListener>();
        }
        // Without a listener the item keeps its layout id and only carries the tag, and its clicks
        // are not handled. Example: id 5 with a listener gives view id 5 and key 5, so onClick
        // reaches the last branch and leaves the dialog open.
        if (listener != null)
        {
            // SparseArray.append replaces the value for a key already present, so items sharing an
            // id keep only the last listener.
            textItem.setId(id);
            clickListeners.append(id, listener);
            textItem.setOnClickListener(this);
            // Clickable items get at least the touch-size height from resources.
            textItem.setMinimumHeight((int)ctx.getResources().getDimension(R.dimen.min_touch_size));
        }
    }

    public void addCustomView(Context ctx, View view)
    {
        if (customContent == null)
        {
            customContent = new LinearLayout(ctx);
            customContent.setOrientation(LinearLayout.VERTICAL);
        }
        // Views appear in call order after any earlier items.
        customContent.addView(view);
    }

    public void addCheckboxItem(Context ctx, int resStr, int textColor, int id, View.OnClickListener listener)
    {
        if (customContent == null)
        {
            customContent = new LinearLayout(ctx);
            customContent.setOrientation(LinearLayout.VERTICAL);
        }

        View textItem = LayoutInflater.from(ctx).inflate(R.layout.dialog_checkbox, customContent, false);
        textItem.setTag(id);
        CheckBox tvDialog = (CheckBox) textItem.findViewById(R.id.cb_dialog);
        tvDialog.setText(resStr);
        tvDialog.setTextColor(ctx.getResources().getColor(textColor));
        // Moves the checkbox text 20 pixels further from the box while keeping the other paddings.
        tvDialog.setPadding(tvDialog.getPaddingLeft() + 20, tvDialog.getPaddingTop(), tvDialog.getPaddingRight(), tvDialog.getPaddingBottom());
        customContent.addView(textItem);
        if (clickListeners == null && listener != null)
        {
            clickListeners = new SparseArray<View.OnClickListener>();
        }
        if (listener != null)
        {
            // Here the listener is keyed by the inflated item's own view id; the id argument goes
            // only into the tag.
            clickListeners.append(textItem.getId(), listener);
            textItem.setOnClickListener(this);
        }
    }

    /**
     * A null listener keeps any earlier positive listener, while the button view is replaced on
     * every call.
     */
    public void setPositiveButton(Context ctx, CharSequence text, int resDrawable, int textColor, View.OnClickListener listener)
    {
        if (listener != null)
        {
            positiveListener = listener;
        }

        positiveButton = createButton(ctx, text, resDrawable);
        positiveTextColor = textColor;
    }

    /**
     * Same rules as the positive button: a null listener keeps the earlier one, and the view is
     * rebuilt.
     */
    public void setNegativeButton(Context ctx, CharSequence text, int resDrawable, View.OnClickListener listener)
    {
        if (listener != null)
        {
            negativeListener = listener;
        }

        negativeButton = createButton(ctx, text, resDrawable);
    }

    private View createButton(Context ctx, CharSequence text, int resDrawable)
    {
        // Inflated without a parent because setupButtons later adds it to its frame.
        View btn = LayoutInflater.from(ctx).inflate(R.layout.dialog_btn, null, false);
        // Text takes precedence and puts any drawable on its left; with only a drawable the button
        // shows an image and hides the text; with neither, the layout is returned as inflated.
        if (!TextUtils.isEmpty(text))
        {
            TextView tv = (TextView) btn.findViewById(R.id.btn_text);
            tv.setText(text);

            if (resDrawable != 0)
            {
                tv.setCompoundDrawablesWithIntrinsicBounds(resDrawable, 0, 0, 0);
            }
        }
        else if (resDrawable != 0)
        {
            ImageView icon = (ImageView) btn.findViewById(R.id.btn_icon);
            icon.setImageResource(resDrawable);
            icon.setVisibility(View.VISIBLE);
            btn.findViewById(R.id.btn_text).setVisibility(View.GONE);
        }
        return btn;
    }

    @Override
    public void onClick(View v)
    {
        // Buttons dismiss after their listener runs; checkbox and registered item clicks set this
        // to false, so the dialog stays open.
        boolean autoDismiss = true;
        int id = v.getId();
        // Frame ids are checked first, so an item id equal to a button frame id would be handled
        // as that button.
        if (id == R.id.btn_positive)
        {
            if (positiveListener != null)
            {
                positiveListener.onClick(v);
            }
        }
        else if (id == R.id.btn_negative)
        {
            if (negativeListener != null)
            {
                negativeListener.onClick(v);
            }
        }
        else if (id == R.id.btn_middle)
        {
            if (middleListener != null)
            {
                middleListener.onClick(v);
            }
        }
        else if (id == R.id.cb_dialog)
        {
            if (clickListeners != null)
            {
                // The lookup uses the clicked view's id, which in this branch is cb_dialog.
                View.OnClickListener l = clickListeners.get(v.getId(), null);
                if (l != null)
                {
                    l.onClick(v);
                }
            }
            autoDismiss = false;
        }
        else if (clickListeners != null && clickListeners.indexOfKey(v.getId()) >= 0)
        {
            View.OnClickListener l = clickListeners.get(v.getId(), null);
            if (l != null)
            {
                l.onClick(v);
            }
            autoDismiss = false;
        }

        if (autoDismiss)
        {
            // dismiss after a button click
            dismiss();
        }
    }

    /**
     * Keeps at most one group open by collapsing every other group when one expands; it has effect
     * only while expandableList is set.
     */
    @Override
    public void onGroupExpand(int groupPosition)
    {
        //this only makes sense for dialogs with expandable list view
        if (expandableList != null)
        {
            for (int i = 0; i < expandableList.getExpandableListAdapter().getGroupCount(); i++)
            {
                if (i != groupPosition)
                {
                    expandableList.collapseGroup(i);
                }
            }
        }
    }

    /**
     * Creates one dialog at construction and forwards every setter to it, so create and show
     * return that same instance and later builder calls still change it.
     */
    public static class Builder
    {

        private Context context;
        private final BrariliaDialog dialog = new BrariliaDialog();

        public Builder(FragmentActivity activity)
        {
            // The activity supplies the context for resource lookups and item inflation.
            this.context = activity;
        }

        public Builder setCancelable(boolean cancelable)
        {
            // Only records the flag; it takes effect when the dialog's onCreate runs.
            dialog.setCancelable(cancelable);
            return this;
        }

        public Builder setTitle(int resTitle)
        {
            return setTitle(context.getString(resTitle));
        }

        public Builder setTitle(CharSequence title)
        {
            dialog.setTitle(title);
            return this;
        }

        public Builder setIcon(int resId)
        {
            // Resolves the drawable at once through the activity's resources.
            return setIcon(context.getResources().getDrawable(resId));
        }

        public Builder setIcon(Drawable drawable)
        {
            dialog.setIcon(drawable);
            return this;
        }

        public Builder setMessage(int resMessage)
        {
            return setMessage(context.getString(resMessage));
        }

        public Builder setMessage(CharSequence message)
        {
            return setMessageWithGravity(message, Gravity.CENTER);
        }

        public Builder setMessageWithGravity(CharSequence message, int gravity)
        {
            dialog.setMessage(message, gravity);
            return this;
        }

        public Builder addTextItem(int resContent, int textColor)
        {
            // Id 0 and no listener make the item display-only.
            return addTextItem(resContent, textColor, 0, null);
        }

        public Builder addTextItem(int resContent, int textColor, int id, View.OnClickListener listener)
        {
            dialog.addTextItem(context, resContent, textColor, id, listener);
            return this;
        }

        public Builder addDefaultCheckboxItem(int resContent, View.OnClickListener listener)
        {
            // Uses the standard description text color and id 0.
            return addCheckboxItem(resContent, R.color.dialog_desc_text, 0, listener);
        }

        public Builder addCheckboxItem(int resContent, int textColor, int id, View.OnClickListener listener)
        {
            dialog.addCheckboxItem(context, resContent, textColor, id, listener);
            return this;
        }

        public Builder setOkButton()
        {
            return setPositiveButton(R.string.OK);
        }

        public Builder setPositiveButton(int resText)
        {
            return setPositiveButton(resText, null);
        }

        public Builder setPositiveButton(int resText, View.OnClickListener listener)
        {
            // Zero drawable and zero color mean no icon and the default color rule.
            return setPositiveButton(context.getString(resText), 0, 0, listener);
        }

        public Builder setPositiveButton(CharSequence text, View.OnClickListener listener, int textColor)
        {
            return setPositiveButton(text, 0, textColor, listener);
        }

        public Builder setPositiveButton(int resText, int resDrawable, View.OnClickListener listener)
        {
            return setPositiveButton(context.getString(resText), resDrawable, 0, listener);
        }

        public Builder setPositiveButton(CharSequence text, int resDrawable, int textColor, View.OnClickListener listener)
        {
            dialog.setPositiveButton(context, text, resDrawable, textColor, listener);
            return this;
        }

        public Builder setCancelButton()
        {
            // Cancel has no listener, so it only closes the dialog through onClick's auto-dismiss.
            return setNegativeButton(R.string.Cancel);
        }

        public Builder setNegativeButton(int resText)
        {
            return setNegativeButton(resText, null);
        }

        public Builder setNegativeButton(int resText, View.OnClickListener listener)
        {
            return setNegativeButton(context.getString(resText), 0, listener);
        }

        public Builder setNegativeButton(CharSequence text, int resDrawable, View.OnClickListener listener)
        {
            dialog.setNegativeButton(context, text, resDrawable, listener);
            return this;
        }

        public Builder addCustomView(View view)
        {
            dialog.addCustomView(context, view);
            return this;
        }

        public BrariliaDialog create()
        {
            return dialog;
        }

        public BrariliaDialog show(FragmentManager fm)
        {
            // Shown under the fixed tag; the instance is returned so the caller can keep a handle.
            dialog.show(fm);
            return dialog;
        }
    }
}
