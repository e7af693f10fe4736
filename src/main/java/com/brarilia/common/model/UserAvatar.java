/*
 * Holds the signed-in user's name, email and picture bytes, persisted as one Gson string through
 * CommonSettings. loadStored reads that string back, save writes the current state, and
 * generateInitialsAvatar renders a placeholder picture from the name or email into the picture
 * field. Setters return this so calls can be chained before save.
 */
package com.brarilia.common.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.brarilia.common.GSONModel;
import com.brarilia.common.R;
import com.brarilia.common.storage.CommonSettings;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayOutputStream;
import java.util.Random;

/**
 * Name, email and picture are cached together as one JSON string in CommonSettings. Gson writes the
 * picture bytes as a JSON number array.
 */
public class UserAvatar implements GSONModel {
    @SerializedName("firstName")
    private String firstName;

    @SerializedName("lastName")
    private String lastName;

    @SerializedName("email")
    private String email;

    @SerializedName("picture")
    private byte[] picture;

    /**
     * Returns null when nothing is stored; a string Gson cannot parse is wiped from settings so
     * later calls start clean, and null is returned then too.
     */
    public static UserAvatar loadStored() {
        UserAvatar userData;
        final String storedData = CommonSettings.getUserProfile();
        if (TextUtils.isEmpty(storedData)) {
            userData = null;
        } else {
            try {
                userData = new Gson().fromJson(storedData, UserAvatar.class);
            } catch (JsonSyntaxException e) {
                CommonSettings.setUserProfile("");
                userData = null;
            }
        }
        return userData;
    }

    public String getFirstName() {
        return firstName;
    }

    public UserAvatar setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public String getLastName() {
        return lastName;
    }

    public UserAvatar setLastName(String lastName) {
        this.lastName = lastName;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public UserAvatar setEmail(String email) {
        this.email = email;
        return this;
    }

    public byte[] getPicture() {
        return picture;
    }

    public Bitmap getPictureBitmap() {
        // Decodes on each call; a null picture gives null.
        return picture != null ? BitmapFactory.decodeByteArray(picture, 0, picture.length) : null;
    }

    public UserAvatar setPicture(byte[] picture) {
        this.picture = picture;
        return this;
    }

    public void save() {
        // Replaces the whole stored string with this object's current state.
        CommonSettings.setUserProfile((new Gson()).toJson(this));
    }

    /**
     * Up to two letters: first name alone gives its first two characters, last name alone
     * likewise, both names give one initial each, else up to two characters before @ in the email;
     * "Ann" and "Lee" give "AL", "jo@x" gives "JO".
     */
    public void generateInitialsAvatar(final Context context) {
        String initials = "";

        if (TextUtils.isEmpty(firstName) == false && TextUtils.isEmpty(lastName)) {
            initials = firstName.substring(0, Math.min(2, firstName.length()));
        } else if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName) == false) {
            initials = lastName.substring(0, Math.min(2, lastName.length()));
        } else if (TextUtils.isEmpty(firstName) == false && TextUtils.isEmpty(lastName) == false) {
            initials = firstName.substring(0, 1) + lastName.substring(0, 1);
        } else if (TextUtils.isEmpty(email) == false) {
            initials = email.substring(0, Math.min(2, email.indexOf('@')));
        }
        initials = initials.toUpperCase();

        final Random random = new Random();
        // The canvas is 196 pixels square, and RGB_565 has no alpha, so the background color
        // covers it fully.
        final Bitmap bitmap = Bitmap.createBitmap(196, 196, Bitmap.Config.RGB_565);

        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(context.getResources().getColor(R.color.profile_pic_color));

        final Paint textPaint = new Paint();

        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(96.0f);

        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/KievitCompPro-Light.ttf");

        textPaint.setTypeface(Typeface.create(typeface, Typeface.BOLD));
        Rect textRect = new Rect();
        textPaint.getTextBounds(initials, 0, initials.length(), textRect);

        // 98 is half of 196; subtracting the text bounds' center moves the text's center there.
        // Bounds are relative to the baseline, so top -70 and bottom 0 give exactCenterY -35 and y
        // 133.
        final float x = 98.0f - textRect.exactCenterX();
        final float y = 98.0f - textRect.exactCenterY();
        canvas.drawText(initials, x, y, textPaint);

        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG ignores the quality value; the bytes replace the picture, but nothing is persisted
        // until save is called.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        setPicture(stream.toByteArray());
    }
}
