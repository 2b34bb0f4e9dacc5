/*
 * Builds the language tab: a grid of language icons in which the selected language shows its
 * highlighted icon. The static currentLanguage holds the applied language and is set from
 * LocaleLoader's locale in the constructor; the per-instance selectedLanguage tracks the
 * highlighted entry. Tapping a different language re-highlights the visible icons, switches and
 * saves the locale, clears MagicTextView's typeface cache, and reloads the current mode's fragment
 * so the interface is rebuilt. The adapter is attached in a posted runnable after onCreateView
 * returns.
 */
package com.cyvetro.mip.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.qwerjk.better_text.MagicTextView;
import com.cyvetro.mip.R;
import com.cyvetro.mip.Settings;
import com.cyvetro.mip.utils.FragmentHelper;
import com.cyvetro.mip.utils.LocaleLoader;

public class SettingLangTabFragment extends BaseViewFragment
{
    /**
     * Highlighted entry; reset to currentLanguage on each onCreateView and changed by onItemClick.
     */
    private SettingViewFragment.LANGUAGE selectedLanguage;
    /**
     * Static, so the applied language is shared across instances and outlives this fragment being
     * rebuilt by the reload.
     */
    public static SettingViewFragment.LANGUAGE currentLanguage;

    public SettingLangTabFragment(int _viewId)
    {
        super(_viewId);
        // If the loader's locale maps to no LANGUAGE entry, English is used.
        currentLanguage = SettingViewFragment.LANGUAGE.getLanguage(LocaleLoader.getInstance().getLocale());
        if(currentLanguage == null)
        {
            currentLanguage = SettingViewFragment.LANGUAGE.ENGLISH;
        }
    }

    /**
     * Serves as both the grid's adapter and its click listener, so clicks can use its languages
     * array and the fragment's selection fields.
     */
    private class LanguageListAdapter extends ArrayAdapter<SettingViewFragment.LANGUAGE> implements AdapterView.OnItemClickListener
    {
        private Context context;
        private SettingViewFragment.LANGUAGE[] languages;

        public LanguageListAdapter(Context _context, SettingViewFragment.LANGUAGE[] _languages)
        {
            super(_context, R.layout.language_list_item, _languages);
            context = _context;
            languages = _languages;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            // A new row is inflated on every call, without reusing convertView. Each icon is
            // tagged with its LANGUAGE so that onItemClick can identify it among the grid's
            // children.
            View view = inflater.inflate(R.layout.language_list_item, parent, false);
            autoResizeToChildView((RelativeLayout) view.findViewById(R.id.language_list_item_layout));

            SettingViewFragment.LANGUAGE language = languages[position];
            ImageView btn_language = (ImageView)view.findViewById(R.id.btn_id_language);

            if(language == selectedLanguage)
            {
                btn_language.setBackgroundResource(language.iconOnId);
            }
            else
            {
                btn_language.setBackgroundResource(language.iconId);
            }
            btn_language.setTag(language);
            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            selectedLanguage = languages[position];
            // Only the grid's current children are walked; rows built later by getView take their
            // icon from selectedLanguage.
            for(int childIndex = 0; childIndex < parent.getChildCount(); childIndex++)
            {
                View viewChild = parent.getChildAt(childIndex);
                ImageView btn_language = (ImageView)viewChild.findViewById(R.id.btn_id_language);
                if(btn_language != null)
                {
                    Object btn_language_tag = btn_language.getTag();
                    // The exact-class check skips children whose tag is missing or not a LANGUAGE
                    // before the cast.
                    if(btn_language_tag != null && btn_language_tag.getClass() == SettingViewFragment.LANGUAGE.class)
                    {
                        SettingViewFragment.LANGUAGE language = (SettingViewFragment.LANGUAGE)btn_language_tag;
                        if(language == selectedLanguage)
                        {
                            btn_language.setBackgroundResource(language.iconOnId);
                        }
                        else
                        {
                            btn_language.setBackgroundResource(language.iconId);
                        }
                    }
                }
            }

            Log.d("destroy","Settings on ItemClick");



            // Tapping the language already applied only refreshes the icons; the locale switch and
            // the fragment reload run only on a real change.
            if(currentLanguage != selectedLanguage)
            {
                currentLanguage = selectedLanguage;
                // The typeface cache is cleared, then the new locale is set, saved and loaded into
                // the resources, all before the reload rebuilds the views.
                MagicTextView.clearTypefaceCache();

                LocaleLoader.getInstance().setLocale(selectedLanguage.locale);
                Settings.saveLocale(context);
                LocaleLoader.getInstance().setup(context.getResources());
                SettingViewFragment.isPressedSetting = true;
                Log.d("destroy","reload fragment");
                FragmentHelper.reloadFragment(getActivity().getSupportFragmentManager(), ModeViewFragment.currentMode.fragment, R.id.view_id_content);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if(container == null)
        {
            return null;
        }
        View view = null;

        LocaleLoader.getInstance().setup(getResources());

        view = super.onCreateView(inflater, container, savedInstanceState);

        autoResizeToChildView((ViewGroup)view);

        selectedLanguage = currentLanguage;
        final GridView languageListView = (GridView)view.findViewById(R.id.list_id_language);

        SettingViewFragment.LANGUAGE[] languages = SettingViewFragment.LANGUAGE.values();

        for(int i = 0; i < languages.length; i++)
        {
            if(selectedLanguage == languages[i])
            {
                // The grid scrolls to the current language with setSelection only when it sits
                // beyond index 5; earlier entries leave the grid at its top.
                if(i > 5)
                {
                    languageListView.setSelection(i);
                }
            }
        }

        // Posting defers creating the adapter until after this method has returned the view,
        // running it later on the UI thread.
        view.post(new Runnable()
        {
            @Override
            public void run()
            {
                LanguageListAdapter adapter = new LanguageListAdapter(getActivity(), SettingViewFragment.LANGUAGE.values());
                languageListView.setAdapter(adapter);
                languageListView.setOnItemClickListener(adapter);
            }
        });

        return view;
    }
}
