/*
 * Adapts the user's live list to list cells. Each cell shows the time range, the cast and campaign
 * text, a circular image and an enter button. The rows come from liveList, not from ArrayAdapter's
 * own storage. updateItems swaps liveList and triggers a redraw, and getView builds each row from
 * the current list.
 */
package jp.fendano

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import jp.fendano.response.Live
import jp.fendano.response.LiveMineApiResponse
import jp.fendano.util.getTimeString
import jp.fendano.util.showCircleImage
import org.jetbrains.anko.backgroundColor

/**
 * getCount is overridden to liveList.size, so the row count follows the list passed in or set by
 * updateItems. The superclass storage stays empty.
 */
class UserLiveListAdapter (context: Context, resource: Int, private var liveList: List<Live>, private var nextIndex: Int?) : ArrayAdapter<LiveMineApiResponse>(context, resource) {
    private var inflater: LayoutInflater? = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
    override fun getCount() = liveList.size

    /**
     * notifyDataSetChanged makes the list view ask again for getCount and getView, so the new
     * liveList is shown.
     */
    fun updateItems(liveList: List<Live>, nextIndex: Int?) {
        this.liveList = liveList
        this.nextIndex = nextIndex
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Each call inflates a new cell and ignores convertView. Because of this, every branch
        // below starts from the layout's default state and nothing has to be reset.
        val inflated = inflater!!.inflate(R.layout.user_live_list_cell, parent, false)
        val viewHolder = UserLiveListViewHolder(
            inflated.findViewById(R.id.castName),
            inflated.findViewById(R.id.startTime),
            inflated.findViewById(R.id.castImage),
            inflated.findViewById(R.id.enterLiveButton),
            inflated.findViewById(R.id.alignTextView)
        )
        inflated.tag = viewHolder

        // 表示準備
        val item = this.liveList[position]
        val timeString = getTimeString(item.open_time, item.close_time)
        // A null or empty time string shows as a blank line, not as "null".
        viewHolder.startTimeView.text = if (timeString.isNullOrEmpty()) "" else timeString
        // Two lines: the cast name, then the campaign and part joined by a space, for example
        // "A\nSpring 2".
        viewHolder.castNameView.text = "${item.cast_name}\n${item.campaign_name} ${item.part}"
        // The listener is attached in every state, including finished or pending rows, and it
        // receives the parent and the row position.
        viewHolder.enterLiveButton.setOnClickListener(EnterLiveClickListener(parent, position))
        // Status priority is pending, then ban or fraud, then information_center, then finished,
        // then active. A row that is both pending and finished shows "対応保留". Only the active
        // branch fills alignmentTextView, and every other branch hides it.
        if (item.pending) {
            viewHolder.enterLiveButton.text = "対応保留"
            viewHolder.enterLiveButton.backgroundColor = Color.parseColor("#FFA500")
            viewHolder.alignmentTextView.visibility = View.INVISIBLE
        }else  if (item.ban || item.fraud) {
            viewHolder.enterLiveButton.text = "違反行為"
            viewHolder.enterLiveButton.backgroundColor = Color.parseColor("#FFA500")
            viewHolder.alignmentTextView.visibility = View.INVISIBLE
        }else  if (item.information_center) {
            viewHolder.enterLiveButton.text = "インフォ"
            viewHolder.enterLiveButton.backgroundColor = Color.parseColor("#FFA500")
            viewHolder.alignmentTextView.visibility = View.INVISIBLE
        } else if (item.finished) {
            viewHolder.enterLiveButton.text = "終了"
            viewHolder.enterLiveButton.backgroundColor = Color.LTGRAY
            viewHolder.alignmentTextView.visibility = View.INVISIBLE
        } else {
            viewHolder.enterLiveButton.text = "入室"
            viewHolder.enterLiveButton.backgroundColor = Color.parseColor("#FFA500")
            viewHolder.alignmentTextView.text = "特典会まで\n${item.alignment_text}"
        }
        // The cast image is passed to showCircleImage together with the cell's image view.
        showCircleImage(item.image, viewHolder.castImageView)

        return inflated
    }

}
