/*
 * Builds the waste-sorting screen: an icon row and an optional search over the waste ABC.
 * onCreateView fills the picker child fragment with the types whose showInfo is set and registers
 * this fragment as its listener. It wires the search field only when the configurator enables it,
 * then shows WASTE_MAIN_TEXT with no title. A picker selection and a tapped search result both end
 * in showTexts, which calls setWasteText. ContainerInformationGridFragment also calls
 * setWasteText. The picker and text-view fields are shared by every handler, so those handlers
 * work only after onCreateView has run.
 */
package com.taldania.wastelibrary.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldania.wastelibrary.AbstractConfigurator;
import com.taldania.wastelibrary.AbstractConfigurator.GarbageDefinition;
import com.taldania.wastelibrary.R;
import com.taldania.wastelibrary.model.ApplicationModel;
import com.taldania.wastelibrary.model.WasteABCItem;

import java.util.List;
import java.util.Locale;

/**
 * Waste-sorting guide: a row of waste icons; the selected waste type shows its texts. With
 * USE_SEARCH_AND_SELECTION_FRACTIONS_IN_NEW_CONTAINER_INFORMATION_SCREEN a search over the waste
 * ABC is offered, and a found item selects its fraction.
 */
public class NewContainerInformationFragment extends AnalyticsPageFragment implements NewContainerPickerFragment.Callback {

    private NewContainerPickerFragment picker;
    private TextView tvWasteTitle;
    private TextView tvWasteText;
    private LinearLayout llSearchResults;
    /**
     * Keeps start_searching_wasteabc to one log per fragment instance. It is logged on the first
     * query that is non-blank while the ABC items are loaded.
     */
    private boolean searchLogged = false;

    public NewContainerInformationFragment() {
    }

    @Override
    public int getFragmentTagRes() {
        return R.string.tag_new_container_info;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page_new_container_info, container, false);
        initAnalytics(AbstractConfigurator.getInstance().wasteABC_screen);

        tvWasteTitle = (TextView) view.findViewById(R.id.tv_waste_title);
        tvWasteText = (TextView) view.findViewById(R.id.tv_waste_text);
        llSearchResults = (LinearLayout) view.findViewById(R.id.ll_search_results);

        // The picker comes from the layout, so its view exists once the layout is inflated.
        picker = (NewContainerPickerFragment) getChildFragmentManager().findFragmentById(R.id.new_container_picker);
        // Only types with showInfo set get an icon.
        for (GarbageDefinition definition : AbstractConfigurator.getInstance().garbages.sortForInfo()) {
            if (definition.showInfo) {
                picker.showWaste(definition);
            }
        }
        picker.setOnWasteSelectListener(this);

        EditText etSearch = (EditText) view.findViewById(R.id.et_search);
        if (AbstractConfigurator.getInstance().USE_SEARCH_AND_SELECTION_FRACTIONS_IN_NEW_CONTAINER_INFORMATION_SCREEN) {
            etSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs after every edit, so each keystroke rebuilds the whole result list from
                    // scratch.
                    search(s.toString());
                }
            });
        } else {
            // With search disabled the field is hidden and no listener is attached.
            etSearch.setVisibility(View.GONE);
        }

        // Start state: the title is hidden, the configured main text is the lead, and no type
        // texts follow.
        showTexts(null, AbstractConfigurator.getInstance().WASTE_MAIN_TEXT, null);
        return view;
    }

    @Override
    public void onWasteSelected(GarbageDefinition garbageType, boolean selected) {
        if (selected) {
            showTexts(garbageType.title, null, garbageType);
        }
    }

    /**
     * Lists the waste ABC items whose name contains the query; a tap selects the item's fraction.
     */
    private void search(String query) {
        // Old results are cleared first, so a blank query or a missing ABC list leaves the result
        // list empty.
        llSearchResults.removeAllViews();
        // The query and the names are lowercased with the same default locale, so a query of "
        // Glas " becomes "glas" and matches an item named "Glasbak".
        query = query.trim().toLowerCase(Locale.getDefault());
        List<WasteABCItem> items = ApplicationModel.getInstance().getWasteABCItems();
        if (query.isEmpty() || items == null) {
            return;
        }
        if (!searchLogged) {
            logAnalytics(AbstractConfigurator.getInstance().start_searching_wasteabc);
            searchLogged = true;
        }
        addSearchResults(items, query);
    }

    /**
     * Walks the ABC tree depth first. A matching item is listed before its subcategories, and
     * subcategories are searched even when their parent does not match. For the query "fles", a
     * parent "Flessen" is listed and then its child "Wijnfles". Items without a name are never
     * listed, but their subcategories still are.
     */
    private void addSearchResults(List<WasteABCItem> items, String query) {
        for (final WasteABCItem item : items) {
            if (item.name != null && item.name.toLowerCase(Locale.getDefault()).contains(query)) {
                TextView row = new TextView(getContext());
                // Converts 12 dp to pixels for the row padding, for example 24 px at a density of
                // 2.0.
                int padding = (int) (12 * getResources().getDisplayMetrics().density);
                row.setPadding(padding, padding, padding, padding);
                row.setText(item.name);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectWasteABCItem(item);
                    }
                });
                llSearchResults.addView(row);
            }
            if (item.subCategories != null) {
                addSearchResults(item.subCategories, query);
            }
        }
    }

    private void selectWasteABCItem(WasteABCItem item) {
        llSearchResults.removeAllViews();
        // Selects each choice whose code equals the item's wasteType and clears all the others. If
        // no choice has that code, no icon stays selected.
        for (NewContainerPickerFragment.Choice choice : picker.getChoices()) {
            choice.setSelected(choice.definition.code.equals(item.wasteType));
        }
        // The item's own name and description become the title and lead text. The texts of its
        // fraction follow when byCode returns a definition; setWasteText skips them when the
        // definition is null.
        showTexts(item.name, item.description, AbstractConfigurator.getInstance().garbages.byCode(item.wasteType));
    }

    /**
     * A null title hides the title view rather than showing an empty line.
     */
    private void showTexts(String title, String leadText, GarbageDefinition definition) {
        tvWasteTitle.setText(title);
        tvWasteTitle.setVisibility(title == null ? View.GONE : View.VISIBLE);
        setWasteText(tvWasteText, leadText, definition);
    }

    /**
     * Joins the lead text and the waste type's texts (configured text, disposal explanation, long
     * description) as HTML between WASTE_TEXT_HTML_START and WASTE_TEXT_HTML_END, in
     * WASTE_TEXT_COLOR when set.
     */
    static void setWasteText(TextView textView, String leadText, GarbageDefinition definition) {
        AbstractConfigurator cfg = AbstractConfigurator.getInstance();
        StringBuilder body = new StringBuilder();
        appendParagraph(body, leadText);
        if (definition != null) {
            appendParagraph(body, definition.text);
            appendParagraph(body, definition.explanation);
            appendParagraph(body, definition.longDescription);
        }
        // A missing start or end markup counts as an empty string, so the body alone is parsed as
        // HTML.
        String html = (cfg.WASTE_TEXT_HTML_START != null ? cfg.WASTE_TEXT_HTML_START : "")
                + body
                + (cfg.WASTE_TEXT_HTML_END != null ? cfg.WASTE_TEXT_HTML_END : "");
        textView.setText(Html.fromHtml(html));
        // The colour is applied only when one is configured; otherwise the view keeps its current
        // colour. Color.parseColor takes a form such as "#333333".
        if (cfg.WASTE_TEXT_COLOR != null) {
            textView.setTextColor(Color.parseColor(cfg.WASTE_TEXT_COLOR));
        }
    }

    /**
     * Null or blank texts are skipped, and each text is trimmed. Paragraphs are separated by two
     * line breaks, so "a", null and " b " give "a<br/><br/>b".
     */
    private static void appendParagraph(StringBuilder body, String text) {
        if (text != null && !text.trim().isEmpty()) {
            if (body.length() > 0) {
                body.append("<br/><br/>");
            }
            body.append(text.trim());
        }
    }
}
