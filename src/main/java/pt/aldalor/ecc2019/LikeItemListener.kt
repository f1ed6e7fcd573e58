/*
 * Handles the server's answer to a like request. An Int result becomes the item's like count, is
 * shown in the optional TextView, and is saved locally together with the user's like. Other
 * results are treated as failures.
 */
package pt.aldalor.ecc2019

import android.support.v4.app.Fragment
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.services.Listener

class LikeItemListener(private val item: InfoItem, private val likesNum : TextView?, private val userId: Int, private val fragment: Fragment, private val likeIcon: ImageView) : Listener<Any>{
    override fun onResponse(result: Any?) {
        if(result is Int){
            item.likes = result
            likesNum?.text = result.toString()
            App.getInstance().database.updateItem(item)
            App.getInstance().database.likeItem(item, userId)
        }
        else if(result != "{\"Message\":\"Already liked that info\"}" && fragment.isAdded && fragment.activity != null){
            Toast.makeText(fragment.activity, fragment.getString(R.string.no_internet), Toast.LENGTH_SHORT).show()
            likeIcon.setImageResource(R.drawable.baseline_favorite_border_24px)
        }
    }
}
