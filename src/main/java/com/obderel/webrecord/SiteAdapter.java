/*
 * Binds a list of sites, each a map of strings, to rows: the superclass fills the text views, then
 * each row gets a photo and a click handler. Clicking a row saves that site's url, name, params
 * and id into the "SiteParams" preferences and opens EnterPhone, so later screens read the chosen
 * site from there.
 */
package com.obderel.webrecord;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class SiteAdapter extends SimpleAdapter
{
    private Context context;
    /**
     * The same list handed to the superclass; getCount and getItem read it directly.
     */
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
        ImageView img = view.findViewById (R.id.list_image);
        // The row's "photo" value is a relative path added to a fixed base address; a missing key
        // puts the text null into the URL.
        String photo_url = "https://booking-portal.example/"+ this.arrayList.get (position).get ("photo");

        mainHelper.showPhoto (img, photo_url);

        // A new listener is set on every bind, so a recycled view always acts on the position it
        // currently shows.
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

                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so the activity started next already sees the new values.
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
