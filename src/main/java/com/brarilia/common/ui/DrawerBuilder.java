/*
 * Builds a navigation drawer view from the drawer_layout resource and passes its clicks to the
 * hosting activity. The constructor inflates the layout with no parent and wires the back and
 * share buttons. Chained setters then fill the header and append rows to drawer_content, and
 * attachTo finally adds the finished ScrollView to a container. Each click on a row or a wired
 * button arrives at onClick and is forwarded to the activity's OnItemClickListener with an item
 * id.
 */
package com.brarilia.common.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brarilia.common.R;

public class DrawerBuilder implements OnClickListener {
    private final ScrollView sv;
    private final Context context;
    private final LayoutInflater inflater;
    private OnItemClickListener listener;
    /**
     * Next index handed out by addItem, so rows get tags 0, 1, 2 in the order they are added.
     */
    private int itemCount;

    public DrawerBuilder(Activity activity) {
        // Casting up front makes an activity without the interface fail at construction, with a
        // message naming it, instead of on the first click.
        try {
            listener = (OnItemClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement " + OnItemClickListener.class.getSimpleName());
        }

        context = activity;
        inflater = LayoutInflater.from(context);
        // No parent is given, so the drawer stays detached and is not shown until attachTo adds it
        // to a container.
        sv = (ScrollView) inflater.inflate(R.layout.drawer_layout, null, false);

        itemCount = 0;

        sv.findViewById(R.id.drawer_back).setOnClickListener(this);
        sv.findViewById(R.id.share_facebook_button).setOnClickListener(this);
        sv.findViewById(R.id.share_twitter_button).setOnClickListener(this);
        sv.findViewById(R.id.share_gplus_button).setOnClickListener(this);
    }

    public DrawerBuilder setIcon(int iconRes) {
        ((ImageView) sv.findViewById(R.id.icon)).setImageResource(iconRes);
        return this;
    }

    public DrawerBuilder setHeaderBackground(int iconRes) {
        ((ImageView) sv.findViewById(R.id.header_background)).setImageResource(iconRes);
        return this;
    }

    public DrawerBuilder setName(String name) {
        TextView tvProfileName = (TextView) sv.findViewById(R.id.profile_name);
        tvProfileName.setText(name);
        tvProfileName.setVisibility(View.VISIBLE);
        return this;
    }

    public DrawerBuilder setEmail(String email) {
        TextView tvProfileEmail = (TextView) sv.findViewById(R.id.profile_email);
        tvProfileEmail.setText(email);
        tvProfileEmail.setVisibility(View.VISIBLE);
        return this;
    }

    public DrawerBuilder setProfilePicture(Bitmap photo) {
        if (photo != null) {
            // The photo is scaled to a square of drawer_profile_image_size on both sides, then
            // RoundBitmapDrawable clips it to an oval inset by drawer_profile_margin; a null photo
            // leaves the picture view untouched.
            Bitmap profilePhoto = Bitmap.createScaledBitmap(photo, (int) context.getResources().getDimension(R.dimen.drawer_profile_image_size), (int) context.getResources().getDimension(R.dimen.drawer_profile_image_size), true);
            int inset = (int) context.getResources().getDimension(R.dimen.drawer_profile_margin);
            RoundBitmapDrawable roundPhoto = new RoundBitmapDrawable(profilePhoto, inset, false);
            ImageView ivProfilePic = (ImageView) sv.findViewById(R.id.profile_pic);
            ivProfilePic.setVisibility(View.VISIBLE);
            ivProfilePic.setImageDrawable(roundPhoto);
        }
        return this;
    }

    public DrawerBuilder addItem(int icon, int label) {
        ViewGroup drawerContent = ((ViewGroup) sv.findViewById(R.id.drawer_content));
        // Inflating against drawerContent without attaching gives the row that container's layout
        // params; the row is then added explicitly, after anything already added by addItem or
        // addCustomView.
        ViewGroup item = (ViewGroup) inflater.inflate(R.layout.drawer_item, drawerContent, false);
        ((ImageView) item.findViewById(R.id.icon)).setImageResource(icon);
        ((TextView) item.findViewById(R.id.label)).setText(label);
        item.setTag(itemCount++);
        item.setOnClickListener(this);
        drawerContent.addView(item);

        return this;
    }

    /**
     * Custom views get no click listener here, so they report nothing through OnItemClickListener
     * unless the caller wires them.
     */
    public DrawerBuilder addCustomView(View view) {
        ((ViewGroup) sv.findViewById(R.id.drawer_content)).addView(view);
        return this;
    }

    public DrawerBuilder setShareDescription(int res) {
        TextView tvShareIt = (TextView) sv.findViewById(R.id.share_desc);
        tvShareIt.setText(res);
        return this;
    }

    /**
     * Call this once, because a view can have only one parent.
     */
    public DrawerBuilder attachTo(ViewGroup parent) {
        parent.addView(sv);
        return this;
    }

    @Override
    public void onClick(View v) {
        // Items added through addItem carry their index as tag; other views report their id
        int itemId = v.getTag() == null ? v.getId() : (Integer) v.getTag();
        listener.onItemClick(v, itemId);
    }

    public static interface OnItemClickListener {
        public void onItemClick(View view, int itemId);
    }
}
