/*
 * Shows the detail panel of one classification item, which is either a participant or a team.
 * newInstance sets the item on the fragment and also stores its id and kind in the arguments.
 * onCreateView reads the item back from the participant or team table when the field is empty,
 * then fills the views. A participant fills the team block (image, flag, team name, country name)
 * and the description. A team fills only the description.
 */
package pt.aldalor.ecc2019.classifications

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import java.sql.SQLException

import pt.aldalor.backend.database.tables.classification.ClassificationItem
import pt.aldalor.backend.database.tables.classification.Participant
import pt.aldalor.backend.database.tables.classification.Team
import pt.aldalor.ecc2019.App
import pt.aldalor.ecc2019.MainActivity
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.Utils

class InfoFragment : Fragment() {
    /**
     * Set in onCreateView by casting the host, so the host must be a MainActivity or the cast
     * throws ClassCastException.
     */
    private var activity: MainActivity? = null
    private var item: ClassificationItem? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no container there is nowhere to attach a view, so no layout is inflated and no
        // field is loaded.
        if (container == null)
            return null
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        val view = inflater.inflate(R.layout.classification_info_detail_fragment, container, false)
        activity = getActivity() as MainActivity
        // A fragment rebuilt by the framework loads its item again by the id it was made with.
        if (item == null && arguments != null) {
            val id = arguments!!.getInt("ID")
            // The PARTICIPANT flag picks the table; for example, id 7 with true is looked up in
            // the participant table. If the lookup yields null, neither branch below runs and the
            // views keep their layout defaults.
            item = if (arguments!!.getBoolean("PARTICIPANT")) App.instance.database.participantDao.queryForId(id) else App.instance.database.teamDao.queryForId(id)
        }
        if (item is Participant) {
            val item = item as Participant
            view.findViewById<View>(R.id.team_info).visibility = View.VISIBLE
            view.findViewById<View>(R.id.team_info).findViewById<View>(R.id.next_arrow).visibility = View.GONE
            try {
                // Both image loads share one SQLException handler: a failure is printed and skips
                // the flag image, but the text fields below are still set.
                Utils.fillImageView(this, view.findViewById<View>(R.id.team_info).findViewById<View>(R.id.image) as ImageView,
                        item.team, false, hideIfNullImage = false, isCircle = false)
                Utils.fillImageView(this, view.findViewById<View>(R.id.team_info).findViewById<View>(R.id.flag_image) as ImageView,
                        item.team.country, false, hideIfNullImage = false, isCircle = false)
            } catch (e: SQLException) {
                e.printStackTrace()
            }

            (view.findViewById<View>(R.id.team_info).findViewById<View>(R.id.title) as TextView).text = item.team.name
            (view.findViewById<View>(R.id.team_info).findViewById<View>(R.id.flag_name) as TextView).text = item.team.country?.name
            (view.findViewById<View>(R.id.description) as TextView).text = item.description
        } else if (item is Team) {
            (view.findViewById<View>(R.id.description) as TextView).text = (item as Team).description
        }
        return view
    }

    companion object {
        /**
         * Use this rather than the constructor, because only this path sets both the item and the
         * arguments.
         */
        fun newInstance(itemInfo: ClassificationItem): InfoFragment {
            val info = InfoFragment()
            // item is set on the instance; the arguments keep its id and kind for a fragment
            // rebuilt by the framework, which starts with item null.
            info.item = itemInfo
            info.arguments = Bundle().apply { putInt("ID", itemInfo.id); putBoolean("PARTICIPANT", itemInfo is Participant) }
            return info
        }
    }
}
