/*
 * Adapter for the theme picker. Each row shows a name and icon from two parallel lists and a check
 * mark on the selected theme. A tap stores the row index as a string in Themes' shared
 * preferences, then every row rebinds so the check mark moves.
 */
package freedom.theanarch.org.freedom;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ThemesList extends RecyclerView.Adapter<ThemesList.ViewHolder>
{
    private ArrayList<String> info;
    private ArrayList<Integer> icons;

    public ThemesList(ArrayList<String> info, ArrayList<Integer> icons)
    {
        this.info = info;
        this.icons = icons;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(Themes.activity).inflate(R.layout.themes_list, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position)
    {
        holder.title.setText(info.get(position));
        holder.icon.setImageResource(icons.get(position));

        // An empty stored theme counts as row 0; otherwise a row is checked when the stored string
        // equals its index, e.g. "3" checks the fourth row.
        if (Themes.sharedPref.getString("theme", "").equals("") && position == 0)
        {
            holder.check.setImageResource(R.drawable.themes_check1);
        }
        else if (Themes.sharedPref.getString("theme", "").equals(position + ""))
        {
            holder.check.setImageResource(R.drawable.themes_check1);
        }
        else
        {
            holder.check.setImageResource(R.drawable.themes_check);
        }

        holder.view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // apply writes to disk in the background but updates the in-memory preferences
                    // at once, so the rebind below already sees the new value.
                    Themes.ePref.putString("theme", position + "");
                    Themes.ePref.apply();

                    notifyDataSetChanged();
                }
            }
        );
    }

    @Override
    public int getItemCount()
    {
        // The row count follows info, so icons needs at least as many entries.
        return info.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        public View view;
        public TextView title;
        public ImageView icon;
        public ImageView check;

        public ViewHolder(View v)
        {
            super(v);

            view = v;
            title = (TextView) view.findViewById(R.id.title);
            icon = (ImageView) view.findViewById(R.id.icon);
            check = (ImageView) view.findViewById(R.id.check);
        }
    }
}
