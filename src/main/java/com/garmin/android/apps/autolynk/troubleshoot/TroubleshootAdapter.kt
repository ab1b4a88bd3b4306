/*
 * Feeds an expandable list where each trouble is one group, showing its localized title and an
 * arrow icon. Each group has exactly one child, which holds all of the group's resolutions joined
 * into a single text. Both kinds of view choose their text by comparing the language code against
 * the LanguageCode entries, with English as the fallback. The language code defaults to the device
 * locale's language. Views are reused through convertView, so every field is set again on each
 * bind.
 */
package com.garmin.android.apps.autolynk.troubleshoot

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView
import com.garmin.android.apps.autolynk.R
import java.util.Locale

class TroubleshootAdapter @JvmOverloads constructor(private val context: Context, private val troubles: Array<Trouble>, private val language: String = Locale.getDefault().language) : BaseExpandableListAdapter() {
    /**
     * Prefixes each resolution with "- ", ends it with two HTML breaks, then parses the HTML to
     * plain text; e.g. resolutions a and b give "- a<br/><br/>- b<br/><br/>" before parsing.
     * expandedListPosition is ignored because there is only one child.
     */
    override fun getChild(listPosition: Int, expandedListPosition: Int): Any {
        var result = ""
        for (resolution in troubles[listPosition].resolutions) {
            result += "- " + localizedResolution(resolution) + "<br/><br/>"
        }
        return Html.fromHtml(result, Html.FROM_HTML_MODE_COMPACT).toString()
    }
    override fun getChildId(listPosition: Int, expandedListPosition: Int): Long { return expandedListPosition.toLong() }
    override fun getChildView(listPosition: Int, expandedListPosition: Int,
                              isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        // building the child view
        if (convertView == null) {
            val inflater = LayoutInflater.from(context)
            convertView = inflater.inflate(R.layout.troubleshoot_list, null)
        }
        // The text is recomputed on every bind, so a recycled view shows the current group's
        // resolutions.
        val expandedListTextView = convertView!!.findViewById<TextView>(R.id.expandedListItem)
        val expandedListText = getChild(listPosition, expandedListPosition) as String
        expandedListTextView.text = expandedListText
        return convertView
    }
    /**
     * There is one child per group because getChild already packs every resolution into that
     * single entry.
     */
    override fun getChildrenCount(listPosition: Int): Int { return 1 }
    override fun getGroup(listPosition: Int): Any { return troubles[listPosition].title }
    override fun getGroupCount(): Int { return troubles.size }
    override fun getGroupId(listPosition: Int): Long { return listPosition.toLong() }
    override fun getGroupView(listPosition: Int, isExpanded: Boolean,
                              convertView: View?, parent: ViewGroup): View {
        // building the group view
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.troubleshoot_group, null)
        val listTitle = view.findViewById<TextView>(R.id.listTitle)
        val titleImageView = view.findViewById<ImageView>(R.id.title_imageview)
        // The cast holds only while getGroup returns the TitleStruct itself.
        val listTitleText = getGroup(listPosition) as TitleStruct
        listTitle?.text = Html.fromHtml(localizedTitle(listTitleText), Html.FROM_HTML_MODE_COMPACT)
        // The arrow points down when expanded and right when collapsed, and it is reset on every
        // bind because views are recycled.
        titleImageView.setImageResource(if (isExpanded) R.drawable.ic_baseline_keyboard_arrow_down_24 else R.drawable.ic_baseline_keyboard_arrow_right_24)
        return view
    }
    /**
     * Ids are plain positions, so they are not declared stable.
     */
    override fun hasStableIds(): Boolean { return false }
    override fun isChildSelectable(listPosition: Int, expandedListPosition: Int): Boolean { return true }

    /**
     * zh gets tw; in gets id, or en when id is null; any other code, en included, gets en.
     */
    private fun localizedTitle(struct: TitleStruct): String {
        return if (language == LanguageCode.TraditionalChinese.code) {
            struct.tw
        } else if (language == LanguageCode.Indonesia.code) {
            struct.id ?: struct.en
        } else {
            struct.en
        }
    }

    /**
     * Applies the same language choice as localizedTitle to a single resolution.
     */
    private fun localizedResolution(struct: ResolutionStruct): String {
        return if (language == LanguageCode.TraditionalChinese.code) {
            struct.tw
        } else if (language == LanguageCode.Indonesia.code) {
            struct.id ?: struct.en
        } else {
            struct.en
        }
    }

    /**
     * Only the two-letter language is matched and the region is ignored, so every zh locale
     * receives the tw text.
     */
    private enum class LanguageCode(val code: String) {
        TraditionalChinese("zh"),
        Indonesia("in"),
        America("en");
    }

}
