/*
 * Handles the server's answer to a dislike request. An Int result is taken as the new like count:
 * it is shown in the optional TextView, and both the dislike and the item are stored locally. Any
 * other result puts the filled heart icon back.
 */
package pt.aldalor.ecc2019

import android.widget.ImageView
import android.widget.TextView

import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.services.Listener

class DislikeItemListener(private val item: InfoItem, private val likesNum : TextView?, private val userId: Int, private val likeIcon: ImageView) : Listener<Any>{
    override fun onResponse(result: Any?) {
        if(result is Int){
            item.likes = result
            likesNum?.text = result.toString()
            App.getInstance().database.dislikeItem(item, userId)
            App.getInstance().database.updateItem(item)
        }
        else
            likeIcon.setImageResource(R.drawable.baseline_favorite_24px)
    }
}
