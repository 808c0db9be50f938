/*
 * Adapter for the site list. The base SimpleAdapter binds each row's title and location. getView
 * also loads the row's photo from a fixed host followed by the row's "photo" value. A tap stores
 * that row's url, name, params and id in the "SiteParams" preferences and then opens EnterPhone.
 * The list is held both by the base class and in arrayList. getCount, getItem and the click
 * handler read arrayList.
 */
package com.example.webrecord;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.obderel.webrecord.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class SiteAdapter extends SimpleAdapter {
    private Context context;
    public SharedPreferences SiteParams;
    private ArrayList<HashMap<String, String>> arrayList;
    public SiteAdapter(Context context, ArrayList<HashMap<String, String>> list, int resource,
                        String[] from, int[] to)
    {
        super(context, list, resource, from, to);
        this.context = context;
        arrayList = list;
        // Opened once per adapter; the click handler writes the chosen site here.
        SiteParams = this.context.getSharedPreferences("SiteParams", Context.MODE_PRIVATE);
    }
    @Override
    public int getCount() {
        return arrayList.size();
    }
    @Override
    public Object getItem(int position) {
        return arrayList.get(position);
    }
    @Override
    public int getItemViewType(int position) {
        return position;
    }
    @Override
    public long getItemId(int position) {
        return 0;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ImageView listImage = view.findViewById(R.id.list_image);
        // The "photo" value is appended directly after the host with no separator added, so a
        // value of "a.png" is requested at the host path "a.png".
        String image = "https://bookings.example/" + arrayList.get(position).get("photo");
        // The image is fetched on a worker thread on every getView, including rebinds while
        // scrolling; a recycled row shows only its own image. If the fetch fails, the view keeps
        // whatever image it had.
        listImage.setTag(image);
        new Thread(() -> {
            // getContent on an image URL returns an InputStream; try-with-resources closes it
            // after decoding.
            try (InputStream in = (InputStream) new URL(image).getContent()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (image.equals(listImage.getTag())) {
                        listImage.setImageBitmap(bitmap);
                    }
                });
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
        // A new listener is set on every bind and replaces the old one, so a recycled view acts
        // for the position it now shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, EnterPhone.class);
                SharedPreferences.Editor editor = SiteParams.edit();
                editor.putString("url",arrayList.get(position).get("url"));
                editor.putString("name", arrayList.get(position).get("name"));
                editor.putString("params", arrayList.get(position).get("params"));
                editor.putString("id", arrayList.get(position).get("id"));
                // apply updates the in-memory values at once, before EnterPhone starts.
                editor.apply();
                context.startActivity(intent);
            }
        });
        return view;
    }
}
