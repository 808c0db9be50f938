/*
 * Binds specialists to list rows, loading each photo from the chosen site's address, and opens a
 * specialist's page in an outside app when a row is clicked. The photo base is the "url" that
 * SiteAdapter saves in "SiteParams". The click link is built from the "Website" entry of
 * mainHelper's main parameters, plus the username and password stored in "UserParams".
 */
package com.obderel.webrecord;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class SpecialistsAdapter extends SimpleAdapter
{
    private Context context;
    private ArrayList<HashMap<String, String>> arrayList;
    public SharedPreferences SiteParams;
    private SharedPreferences UserParams;
    private mainHelper mainHelper;
    private HashMap<String, String> mainParams;
    private String Website;

    public SpecialistsAdapter(Context context, ArrayList<HashMap<String, String>> data, int resource, String[] from,
                              int[] to)
    {
        super(context, data, resource, from, to);

        this.context = context;
        this.arrayList = data;
        this.SiteParams = context.getSharedPreferences ("SiteParams", Context.MODE_PRIVATE);
        this.UserParams = context.getSharedPreferences ("UserParams", Context.MODE_PRIVATE);
        this.mainHelper = new mainHelper (context);
        this.mainParams = this.mainHelper.getMainparams ();

        // If mainParams is null the lookup throws, the trace is printed and Website stays null, so
        // the click link then starts with the text null.
        try
        {
            this.Website = this.mainParams.get ("Website");
        }
        catch (Exception e)
        {
            e.printStackTrace ();
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View view = super.getView (position, convertView, parent);
        ImageView img = view.findViewById (R.id.list_image);
        // Site url plus the row's relative photo path; with no site chosen, the empty default
        // leaves just the path.
        String photo_url = this.SiteParams.getString ("url", "").toString () + this.arrayList.get (position).get ("photo");
        // Parsing throws NumberFormatException when "type_zap" is missing or not a whole number,
        // and getView does not catch it.
        Integer type_zap = new Integer (this.arrayList.get (position).get ("type_zap"));
        TextView TextSpecialize = view.findViewById (R.id.ButtonText);

        Log.i ("photo", photo_url);

        mainHelper.showPhoto (img, photo_url);

        view.setOnClickListener (new View.OnClickListener() // отслеживаем нажатие пользователя (распознаем клик)
        {
            @Override
            public void onClick(View v)
            {
                try
                {

                    String UserLogin = UserParams.getString ("username", "").toString();
                    String UserPassword = UserParams.getString ("password", "").toString();
                    String specialist_id = arrayList.get (position).get ("id");

                    // Each value goes through Uri.encode, so characters like & or spaces in a
                    // login or password cannot split the query string; empty defaults are sent
                    // when no user is stored.
                    Uri address = Uri.parse (Website + "index.php?option=com_ttfsp&task=mobile.redirectToSpecialistPage&username="+Uri.encode (UserLogin)+"&password="+Uri.encode (UserPassword)+"&specialist_id="+Uri.encode (specialist_id));
                    // ACTION_VIEW hands the link to whatever app handles it; if none does, the
                    // exception is caught below and only its trace is printed.
                    Intent openlink = new Intent(Intent.ACTION_VIEW, address);
                    context.startActivity(openlink);

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }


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
