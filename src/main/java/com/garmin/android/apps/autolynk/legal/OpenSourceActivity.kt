/*
 * Loads the open source notices from an XML raw resource, sorts them by name and lists them in a
 * RecyclerView. Tapping a row builds HTML for that single notice and shows it in a WebView in
 * place of the list. Back, from the system or the header button, first returns from the WebView to
 * the list and only then closes the activity. showWebView keeps the two views' visibility
 * opposite, and the header title follows whichever is showing. onCreate must assign recyclerView
 * and notices before setupViews builds the adapter, since the lateinit fields throw if read early.
 */
package com.garmin.android.apps.autolynk.legal

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garmin.android.apps.autolynk.AutoLynkApplication
import com.garmin.android.apps.autolynk.R
import de.psdev.licensesdialog.NoticesHtmlBuilder
import de.psdev.licensesdialog.NoticesXmlParser
import de.psdev.licensesdialog.model.Notice
import java.io.InputStream

/**
 * A simple [AppCompatActivity] that shows list of open source notices.
 */
class OpenSourceActivity : AppCompatActivity() {
    /**
     * Visibility is always the opposite of recyclerView's, because both are set together in
     * showWebView.
     */
    private lateinit var webView: WebView
    private lateinit var recyclerView: RecyclerView
    /**
     * Sorted once in onCreate; adapter positions index straight into this list, so the adapter and
     * itemListener must see the same order.
     */
    private lateinit var notices: List<Notice>
    /**
     * Read once in onCreate and passed to NoticesHtmlBuilder.setStyle for every notice shown.
     */
    private lateinit var noticesStyle: String
    /**
     * Shows the selected notice's name while the WebView is visible and the list title otherwise.
     */
    private lateinit var titleView: TextView

    companion object {
        private val TAG: String = OpenSourceActivity::class.java.simpleName

        /**
         * Converts dp to pixels.
         */
        fun dpToPx(dp: Int): Int {
            // Uses the application context's display metrics, so it needs no activity and the
            // decoration and adapter can both call it.
            val res = AutoLynkApplication.getAppContext().resources
            val density = res.displayMetrics.density
            // Rounds to the nearest pixel; for example dp 16 at density 2.625 gives 42.0, which
            // becomes 42.
            return Math.round(dp * density)
        }
    }

    private fun getNoticesResourceId(): Int {
        // check throws IllegalStateException with this message if the resource is not of type raw,
        // so onCreate fails before any parsing.
        val rawResourceName = resources.getResourceTypeName(R.raw.notices)
        check("raw".equals(rawResourceName, ignoreCase = true)) { "not a raw resource" }
        return R.raw.notices
    }

    private fun setupViews() {
        webView = findViewById(R.id.openSource_webview)
        webView.setBackgroundColor(getColor(R.color.colorContentBackground))

        // recyclerView must already be assigned by onCreate, or this lateinit access throws.
        val linearLayoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.layoutManager = linearLayoutManager
        // Gets the same sorted list as the activity, so a clicked position is a valid index into
        // notices in itemListener.
        recyclerView.adapter = NoticeAdapter(
            notices,
            itemListener
        )
        // Each call adds another decoration; setupViews runs once, from onCreate.
        recyclerView.addItemDecoration(DividerDecoration(recyclerView.context))
    }

    /**
     * An [RecyclerView.ItemDecoration] that adds a divider below each item.
     */
    private class DividerDecoration(context: Context) : RecyclerView.ItemDecoration() {
        /**
         * The non-null assertion throws when the decoration is built if the drawable cannot be
         * loaded.
         */
        private val divider: Drawable = ContextCompat.getDrawable(context, R.drawable.settings_divider)!!

        override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            // The fixed 16 dp left edge matches the title's marginStart set in onBindViewHolder,
            // so dividers line up with the text.
            val left = dpToPx(16)
            val right = parent.width - parent.paddingRight
            val childCount = parent.childCount

            // Only attached children are visited, so only rows on screen get a divider on each
            // draw.
            for (i in 0 until childCount) {
                val child = parent.getChildAt(i)

                val insetBottom = (child.layoutParams as RecyclerView.LayoutParams).bottomMargin
                // Places the divider 1 dp above the outer edge of the bottom margin; for example
                // bottom 200 px, margin 0, density 2 gives top 198 and bottom 198 plus the
                // drawable's height.
                val top = child.bottom + insetBottom - dpToPx(1)
                val bottom = top + divider.intrinsicHeight
                divider.setBounds(left, top, right, bottom)
                divider.draw(canvas)
            }
        }
    }

    /**
     * compareValues orders by name and puts a null name before any non-null one.
     */
    class NoticeComparator : Comparator<Notice> {
        override fun compare(o1: Notice, o2: Notice): Int {
            val n1 = o1.name
            val n2 = o2.name
            return compareValues(n1, n2)
        }
    }

    /**
     * Built with the activity, but reads notices, noticesStyle, webView and titleView only on a
     * click, after onCreate has set them.
     */
    private val itemListener = object : NoticeAdapter.OnItemClickListener {
        override fun onItemClick(position: Int) {
            val notice = notices[position]
            // Each click builds a new HTML page for just this one notice.
            val htmlBuilder = NoticesHtmlBuilder.create(AutoLynkApplication.getAppContext())
            htmlBuilder.setNotice(notice)
            htmlBuilder.setShowFullLicenseText(false)
            htmlBuilder.setStyle(noticesStyle)
            val htmlText = htmlBuilder.build()
            // The HTML is loaded as inline UTF-8 data with no base URL and no history URL.
            webView.loadDataWithBaseURL(null, htmlText, "text/html", "utf-8", null)
            showWebView(true)
            titleView.text = notice.name
        }
    }

    /**
     * A null listener makes row clicks do nothing.
     */
    class NoticeAdapter(
        private var notices: List<Notice>,
        private val itemListener: OnItemClickListener?
    ) : RecyclerView.Adapter<NoticeAdapter.ViewHolder>() {
        /**
         * One listener is shared by every row; it reads the position that onBindViewHolder stored
         * in the view's tag.
         */
        private val clickListener: View.OnClickListener = View.OnClickListener { v ->
            itemListener?.onItemClick(v.tag as Int)
        }

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)

            return ViewHolder(
                inflater.inflate(
                    R.layout.opensource_item_list,
                    parent, false
                )
            )
        }

        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount(): Int {
            return notices.size
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            (holder.titleView.layoutParams as RelativeLayout.LayoutParams).marginStart =
                dpToPx(16)
            holder.titleView.text = notices[position].name
            // The tag is rewritten on every bind, so a recycled view always reports its current
            // position.
            holder.mView.tag = position
            holder.mView.setOnClickListener(clickListener)
        }

        /**
         * Interface used to notify clicks on an [RecyclerView] item.
         */
        interface OnItemClickListener {
            fun onItemClick(position: Int)
        }

        /**
         * Provide a reference to the views for each data item
         */
        inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
            val titleView: TextView = mView.findViewById<TextView>(R.id.opensource_item_text)
        }
    }

    override fun onBackPressed() {
        // Back works in two steps: first leave the notice view and restore the list title, then
        // finish the activity.
        if (webView.visibility == View.VISIBLE) {
            showWebView(false)
            titleView.text = getString(R.string.legal_open_source_text)
        } else {
            super.onBackPressed()
        }
    }

    private fun showWebView(show: Boolean) {
        webView.visibility = if (show) View.VISIBLE else View.GONE
        recyclerView.visibility = if (show) View.GONE else View.VISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_legal_opensource)

        recyclerView = findViewById(R.id.openSource_view)

        noticesStyle = resources.getString(R.string.notices_style)
        val licensesFile: InputStream = resources.openRawResource(getNoticesResourceId())

        val noticeFile = NoticesXmlParser.parse(licensesFile)
        // sortedWith returns a new list and leaves the parsed one unchanged.
        notices = noticeFile.notices.sortedWith(NoticeComparator())

        setupViews()

        // Assigned after setupViews, which is early enough because only clicks and back read it.
        titleView = findViewById(R.id.legal_list_title_textview)
        // Goes through onBackPressed so the header button behaves the same as the system back key.
        findViewById<ImageButton>(R.id.legal_list_back_btn).setOnClickListener {
            onBackPressed()
        }

    }
}
