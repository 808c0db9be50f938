package com.obderel.webrecord;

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

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class SiteAdapter extends SimpleAdapter
{
    private Context context;
    private ArrayList<HashMap<String, String>> arrayList;
    public SharedPreferences SiteParams;

    public SiteAdapter(Context context, ArrayList<HashMap<String, String>> data, int resource, String[] from,
                       int[] to)
    {
        super(context, data, resource, from, to);

        this.context = context;
        this.arrayList = data;
        this.SiteParams = context.getSharedPreferences ("SiteParams", Context.MODE_PRIVATE);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View view = super.getView (position, convertView, parent);
        ImageView img = (ImageView) view.findViewById (R.id.list_image);
        String photo_url = "https://booking-portal.example/"+ this.arrayList.get (position).get ("photo");

        // The photo is fetched off the UI thread; a recycled row shows only its own photo.
        img.setTag (photo_url);
        new Thread (() ->
        {
            try (InputStream in = (InputStream) new URL (photo_url).getContent ())
            {
                Bitmap bmp = BitmapFactory.decodeStream (in);
                new Handler (Looper.getMainLooper ()).post (() ->
                {
                    if (photo_url.equals (img.getTag ()))
                    {
                        img.setImageBitmap (bmp);
                    }
                });
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace ();
            }
            catch (IOException e)
            {
                e.printStackTrace ();
            }
        }).start ();

        view.setOnClickListener (new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent (context, EnterPhone.class);
                SharedPreferences.Editor siteEditor = SiteParams.edit ();
                siteEditor.putString ("url", arrayList.get (position).get ("url"));
                siteEditor.putString ("name", arrayList.get (position).get ("name"));
                siteEditor.putString ("params", arrayList.get (position).get ("params"));
                siteEditor.putString ("id", arrayList.get (position).get ("id"));

                siteEditor.apply ();
                context.startActivity (intent);
            }
        });

        return view;
    }

    @Override
    public int getItemViewType(int position)
    {
        return position;
    }

    @Override
    public int getCount()
    {
        return this.arrayList.size ();
    }

    @Override
    public Object getItem(int position)
    {
        return this.arrayList.get (position);
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }
}
