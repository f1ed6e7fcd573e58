/*
 * Shows a scrolling list of feed posts from BackOffice: the public feed, or the current user's own
 * posts when the "isPersonalFeed" argument is true. onCreateView reads that flag and sets up the
 * bar, then onResume and pull-to-refresh call updateFeedItems, which fetches the first page and
 * puts a new ListAdapter on the list. The adapter binds each FeedElement to a recycled row and
 * handles like, comment and the owner-only edit/delete menu. Likes and comments change the shared
 * FeedElement and redraw, while a delete reloads the whole list. Sign-in state comes from
 * App.instance.preferences: a non-empty "Username" means signed in, and "UserId" (default -1)
 * identifies the owner.
 */
package pt.aldalor.ecc2019.social_feed

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v4.app.ListFragment
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

import java.util.Calendar

import pt.aldalor.backend.database.APPROVED
import pt.aldalor.backend.database.FeedComment
import pt.aldalor.backend.database.FeedElement
import pt.aldalor.backend.database.NOT_APPROVED
import pt.aldalor.backend.database.PENDING
import pt.aldalor.backend.database.dateAndTimeFormat
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener
import pt.aldalor.ecc2019.App
import pt.aldalor.ecc2019.FullScreenImage
import pt.aldalor.ecc2019.MainActivity
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.Utils
import pt.aldalor.ecc2019._libraries.SwipeRefreshCustom

/**
 * As a ListFragment it gets listView and listAdapter from the framework, so the inflated
 * social_feed layout must hold a ListView with the id android.R.id.list for those to resolve.
 */
class SocialFeed : ListFragment() {

    /**
     * Set on each onCreateView from the arguments. It picks which BackOffice call updateFeedItems
     * makes and is passed to every ListAdapter, where it decides whether approval labels can show.
     */
    private var isPersonalFeed: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val bundle = this.arguments
        // A missing bundle and a missing key both give false, so the public feed is the default
        // mode.
        isPersonalFeed = bundle != null && bundle.containsKey("isPersonalFeed") && bundle.getBoolean("isPersonalFeed")

        val view = inflater.inflate(R.layout.social_feed, container, false)

        // In personal mode the title becomes the my-posts string and the topbar layout is set to
        // GONE, so it also takes no space.
        var titulo = getString(R.string.feed)
        if (isPersonalFeed) {
            titulo = getString(R.string.mypost)
            view.findViewById<RelativeLayout>(R.id.topbar).visibility = View.GONE
        }
        // activity!! throws when the fragment is not attached; onCreateView only runs while it is
        // attached.
        Utils.navigationBar(view, titulo, activity!!)

        view.findViewById<LinearLayout>(R.id.back_bt).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // popBackStack is asynchronous: the top back-stack entry is removed when the main
                // thread next handles fragment transactions, not during this click.
                activity!!.supportFragmentManager.popBackStack()
            }
        })
        view.findViewById<LinearLayout>(R.id.user_info).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

            }
        })


        view.findViewById<LinearLayout>(R.id.add_post).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Nothing here waits on the result of the permission check; NewPost is opened
                // straight after the call returns.
                Utils.checkPhotoPermissions(this@SocialFeed)
                (activity as MainActivity).performTransaction(NewPost())
            }
        })

        // Same sign-in test as checkUserHasSession: a non-empty stored Username. Signed-in users
        // see their name and picture; guests lose the add-post control instead.
        if (App.instance.preferences!!.getString("Username", "") != "") {
            view.findViewById<TextView>(R.id.user_name).text = App.instance.preferences!!.getString("Username", "")
            val img_url = App.instance.preferences!!.getString("ProfilePicture", "")

            // Glide loads the stored picture address into profile_image with a center crop,
            // showing login_template while the request runs.
            Glide.with(this.context!!)
                    .load(img_url)
                    .apply(RequestOptions().centerCrop().placeholder(R.drawable.login_template))
                    .into(view.findViewById<ImageView>(R.id.profile_image))
        } else {
            // Guests cannot post, so the add-post control is hidden; user_name and profile_image
            // keep whatever the layout gives them.
            view.findViewById<LinearLayout>(R.id.add_post).visibility = View.GONE
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume. Screens added on top leave it resumed, so NewPost and EditPost
        // reload it through backToFeed on return.
        updateFeedItems(view, null)
    }

    /**
     * Updates feed items
     */
    fun updateFeedItems(rootview: View?, refreshLayout: SwipeRefreshCustom?) {

        // Both branches ask for BackOffice.FIRST_PAGE with BackOffice.RECORDS items and install a
        // new adapter, so each call replaces the list rather than appending to it.
        if (isPersonalFeed) {

            // Personal mode uses getFeedByUser; the listener body is the same as in the public
            // branch below.
            App.instance.backOffice!!.getFeedByUser(object : Listener<Any> {
                override fun onResponse(feed: Any?) {
                    // The response can arrive after the fragment has been detached. isAdded guards
                    // getString and activity!!, which would throw once the fragment is gone.
                    if (isAdded) {
                        // Only pull-to-refresh passes a layout. onResume, backToFeed and
                        // deletePost pass null, so there is no spinner to stop.
                        if (refreshLayout != null)
                            refreshLayout!!.isRefreshing = false
                        // Any response that is not a List, null included, is shown as a connection
                        // failure, and the adapter already on screen stays in place.
                        if (feed != null && feed is List<*>) {
                            // A new adapter wraps the returned list on each response. So like
                            // counts and comments added locally last only until the next reload
                            // replaces them with server data.
                            listAdapter = ListAdapter(isPersonalFeed, feed as List<FeedElement>, activity!!, this@SocialFeed, rootview!!)
                            // An empty list still gets an adapter, so the list clears, and
                            // status_message explains that nothing has been published yet.
                            if (feed!!.isEmpty()) {
                                rootview!!.findViewById<TextView>(R.id.status_message).text = getString(R.string.no_publishes_yet)
                                rootview!!.findViewById<TextView>(R.id.status_message).visibility = View.VISIBLE
                            } else {
                                rootview!!.findViewById<TextView>(R.id.status_message).visibility = View.GONE
                            }
                        } else {
                            rootview!!.findViewById<TextView>(R.id.status_message).text = getString(R.string.no_net_has_conection)
                            rootview!!.findViewById<TextView>(R.id.status_message).visibility = View.VISIBLE
                        }
                    }
                }
            }, BackOffice.FIRST_PAGE, BackOffice.RECORDS)
        } else {

            // Public feed: same handling as the personal branch, including the isAdded guard and
            // the null-layout case.
            App.instance.backOffice!!.getFeedPosts(object : Listener<Any> {
                override fun onResponse(feed: Any?) {
                    if (isAdded) {
                        if (refreshLayout != null)
                            refreshLayout!!.isRefreshing = false
                        if (feed != null && feed is List<*>) {
                            listAdapter = ListAdapter(isPersonalFeed, feed as List<FeedElement>, activity!!, this@SocialFeed, rootview!!)
                            if (feed!!.isEmpty()) {
                                rootview!!.findViewById<TextView>(R.id.status_message).text = getString(R.string.no_publishes_yet)
                                rootview!!.findViewById<TextView>(R.id.status_message).visibility = View.VISIBLE
                            } else {
                                rootview!!.findViewById<TextView>(R.id.status_message).visibility = View.GONE
                            }
                        } else {
                            rootview!!.findViewById<TextView>(R.id.status_message).text = getString(R.string.no_net_has_conection)
                            rootview!!.findViewById<TextView>(R.id.status_message).visibility = View.VISIBLE
                        }
                    }
                }
            }, BackOffice.FIRST_PAGE, BackOffice.RECORDS)
        }
    }


    override fun onViewCreated(createdView: View, savedInstanceState: Bundle?) {
        super.onViewCreated(createdView, savedInstanceState)
        // The swipe-to-refresh gesture would fight normal scrolling, so this listener turns it on
        // only when the list is scrolled fully to the top.
        listView.setOnScrollListener(object : AbsListView.OnScrollListener {

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int,
                                  totalItemCount: Int) {
                // Example: firstVisibleItem 0 with the first child's top at -12 px means that row
                // is partly scrolled off, so refresh stays off. A top of 0 turns it on. With no
                // children the position counts as 0, so an empty list can still be refreshed.
                val topRowVerticalPosition: Int
                if (listView.getChildCount() == 0)
                    topRowVerticalPosition = 0
                else
                    topRowVerticalPosition = listView.getChildAt(0).getTop()
                val enable = firstVisibleItem == 0 && topRowVerticalPosition >= 0
                // The refresh view is looked up on every scroll callback; enabling only changes
                // whether a pull can start, not any refresh already running.
                createdView.findViewById<SwipeRefreshCustom>(R.id.refresh).isEnabled = enable
            }

            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                return
            }
        })
        createdView.findViewById<SwipeRefreshCustom>(R.id.refresh)
                .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                    override fun

                            onRefresh() {
                        // Passing the refresh layout lets the response callback clear its spinner;
                        // the same root view receives the status message.
                        updateFeedItems(createdView, createdView.findViewById<SwipeRefreshCustom>(R.id.refresh))
                    }
                })
    }

    /**
     * Binds a fixed list whose FeedElement objects are changed in place by like and comment
     * actions. getItemId returns post_id. The context is cast to MainActivity when opening
     * comments or EditPost, so it must be one for those paths.
     */
    class ListAdapter(private val isPersonalFeed: Boolean, private val elements: List<FeedElement>, internal val context: Activity, private val fragment: SocialFeed, private val mainview:View) : BaseAdapter() {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

            var rootView = convertView
            // Rows are recycled through convertView, so each view whose state depends on the item
            // is set on every bind, with both branches of each visibility choice written out.
            if (rootView == null) {
                rootView = LayoutInflater.from(context).inflate(R.layout.social_feed_item, parent, false)!!
            }

            val item = getItem(position)

            // The options icon shows only on the signed-in user's posts. Guests read -1, which
            // matches only a post whose user_id is -1.
            if (item.user_id == App.instance.preferences!!.getInt("UserId", -1))
                rootView!!.findViewById<ImageView>(R.id.options).visibility = View.VISIBLE
            else
                rootView!!.findViewById<ImageView>(R.id.options).visibility = View.GONE

            rootView.findViewById<TextView>(R.id.text).text = item.text

            // Outside personal mode the approval label is always hidden; inside it, the label
            // depends on state and ownership.
            if (isPersonalFeed) {


                // An approved post hides the label. For the owner, a pending post shows the waiting
                // text and a rejected one the rejected text.
                if (item.state == APPROVED)
                    rootView.findViewById<TextView>(R.id.waiting_for_approval).visibility = View.GONE
                else if (item.user_id == App.instance.preferences!!.getInt("UserId", -1)) {
                    if (item.state == PENDING)
                        rootView.findViewById<TextView>(R.id.waiting_for_approval).text = context.getString(R.string.waiting_for_approval)
                    else if (item.state == NOT_APPROVED)
                        rootView.findViewById<TextView>(R.id.waiting_for_approval).text = context.getString(R.string.not_approved)
                    rootView.findViewById<TextView>(R.id.waiting_for_approval).visibility = View.VISIBLE
                }
            } else
                rootView.findViewById<TextView>(R.id.waiting_for_approval).visibility = View.GONE

            // The date text is shown exactly as delivered in FeedElement; no formatting happens
            // here.
            rootView.findViewById<TextView>(R.id.post_date).text = item.date

            // Example: likes 3 gives "3 " followed by the likes string; 0, or any value below 1,
            // gives the no-likes string.
            rootView.findViewById<TextView>(R.id.likes).text = if (item.likes > 0)
                item.likes.toString() + " " + context.getString(R.string.likes)
            else
                context.getString(R.string.no_likes)


            // Read once per bind and captured for commentPost. The like and dislike calls read
            // UserId again when tapped.
            val userId = App.instance.preferences!!.getInt("UserId", -1)

            // toggleLike swaps the liked and not_liked icons. The tint on like_post is set
            // separately in setLikeAndCommentButtons, and both come from item.liked.
            toggleLike(item.liked, rootView)

            loadPostImage(item, rootView)
            loadPostUserPhoto(item, rootView)
            // The poster's name is followed by a space and the shared string.
            rootView.findViewById<TextView>(R.id.post_user_name).text = item.user_name + " " + context.getString(R.string.shared)
            showComments(item, rootView)

            setLikeAndCommentButtons(rootView, item, userId)

            // The listener is replaced on every bind, so a recycled row opens the menu for the
            // item it now shows.
            rootView.findViewById<ImageView>(R.id.options).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // mainview is the fragment's root view, kept so a delete can reload the list
                    // through updateFeedItems with it.
                    OptionsDialog(rootView.findViewById<ImageView>(R.id.options),context,item, mainview, fragment)
                }
            })

            return rootView
        }

        /**
         * Both handlers check in this order: connection (no_internet alert), then session (login
         * dialog), then the BackOffice call. In every call a null response counts as success and
         * anything else as a network failure.
         */
        private fun setLikeAndCommentButtons(rootView: View?, item: FeedElement, userId: Int) {
            if (item.liked)
                rootView!!.findViewById<ImageView>(R.id.like_post).setColorFilter(ContextCompat.getColor(context!!, R.color.theme_softer))
            else
                rootView!!.findViewById<ImageView>(R.id.like_post).setColorFilter(ContextCompat.getColor(context!!, R.color.white))

            rootView.findViewById<ImageView>(R.id.like_post).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {

                    if (Utils.isOnline(context!!)) {

                        if (checkUserHasSession()) {
                            if (item.liked) {
                                // On success the count drops by one and liked is cleared. Example:
                                // likes 5, liked true → 4, false, and the label reads "4" plus the
                                // likes string after the rebind.
                                App.instance.backOffice!!.dislikePost(item.post_id, App.instance.preferences!!.getInt("UserId", -1), object : Listener<Any> {
                                    override fun onResponse(response: Any?) {
                                        // rootView was captured at bind time and may now show
                                        // another item. notifyDataSetChanged rebinds every visible
                                        // row, which reapplies tint, icons and count from each
                                        // item's own fields.
                                        if (response == null && rootView != null) {
                                            item.likes--
                                            item.liked = false
                                            rootView!!.findViewById<ImageView>(R.id.like_post).setColorFilter(ContextCompat.getColor(context!!, R.color.white))
                                            notifyDataSetChanged()
                                        } else
                                            Toast.makeText(context, context.getString(R.string.no_net_has_conection), Toast.LENGTH_SHORT).show()
                                    }
                                })
                            } else {
                                // Mirrors the dislike path: on success likes goes up by one and
                                // liked is set, then the rows are rebound.
                                App.instance.backOffice!!.likePost(item.post_id, App.instance.preferences!!.getInt("UserId", -1), object : Listener<Any> {
                                    override fun onResponse(response: Any?) {

                                        if (response == null && rootView != null) {
                                            item.likes++
                                            item.liked = true
                                            rootView!!.findViewById<ImageView>(R.id.like_post).setColorFilter(ContextCompat.getColor(context!!, R.color.theme_softer))
                                            notifyDataSetChanged()
                                        } else
                                            Toast.makeText(context, context.getString(R.string.no_net_has_conection), Toast.LENGTH_SHORT).show()

                                    }
                                })
                            }
                        } else
                            UserNeedsAuthenticationDialog(context!!)
                    } else
                        AlertDialog.Builder(context).setMessage(context.getString(R.string.no_internet)).setNeutralButton(context.getString(R.string.ok), null).show()
                }
            })

            rootView.findViewById<ImageView>(R.id.comment_post).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {

                    if (Utils.isOnline(context!!)) {

                        if (checkUserHasSession()) {
                            // rootView is passed only to supply layout params. attachToRoot is
                            // false, so the box is not added to the row and goes into the dialog
                            // instead.
                            val commentView = LayoutInflater.from(context).inflate(R.layout.comment_box, rootView as ViewGroup, false)!!
                            commentView.findViewById<EditText>(R.id.comment_box).addTextChangedListener(object : TextWatcher {
                                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                                }

                                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                                override fun afterTextChanged(s: Editable) {

                                    // Caps the comment at 300 characters
                                    if (s.length > 300) {
                                        // Removing a character inside afterTextChanged fires this
                                        // watcher again. Example: pasting to 305 characters goes
                                        // through five more passes down to 300; the last pass then
                                        // sets the counter to "300/300".
                                        s.delete(s.length - 1, s.length)
                                    } else {
                                        // Example: 42 characters shows "42/300".
                                        commentView.findViewById<TextView>(R.id.character_count).text = s.length.toString() + "/300"
                                    }
                                }
                            })
                            // AlertDialog closes itself after a button click, so the text is read
                            // here, when the button is pressed, and sent from that copy.
                            AlertDialog.Builder(context).setTitle(context.getString(R.string.comment)).setView(commentView).setPositiveButton(context.getString(R.string.comment), object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, which: Int) {
                                    val text = commentView.findViewById<EditText>(R.id.comment_box).text.toString()

                                    // Only a zero-length comment is refused; a comment of spaces
                                    // is sent as it is.
                                    if(text.length == 0)
                                        AlertDialog.Builder(context).setMessage(context.getString(R.string.write_something)).setNeutralButton(context.getString(R.string.close), null).show()
                                    else
                                        App.instance.backOffice!!.commentPost(item.post_id, userId, text, object : Listener<Any> {
                                            override fun onResponse(response: Any?) {
                                                // On success a local FeedComment is built with id 0,
                                                // the stored picture and name, the box text and the
                                                // current time formatted by dateAndTimeFormat. It
                                                // goes in at index 0, so it becomes the first of the
                                                // two previews in showComments.
                                                if (response == null) {
                                                    val profilePicture = App.instance.preferences!!.getString("ProfilePicture", "")
                                                    val username = App.instance.preferences!!.getString("Username", "")
                                                    val date = Calendar.getInstance()
                                                    item.comments.add(0, FeedComment().setComment(0, profilePicture, commentView.findViewById<EditText>(R.id.comment_box).text.toString(), username, dateAndTimeFormat.format(date.getTime())))
                                                    notifyDataSetChanged()
                                                } else
                                                    Toast.makeText(context, context.getString(R.string.no_net_has_conection), Toast.LENGTH_SHORT).show()
                                                dialog.dismiss()
                                            }
                                        })
                                }
                            }).setNegativeButton(context.getString(R.string.cancelar), null).show()
                        } else
                            UserNeedsAuthenticationDialog(context!!)
                    } else
                        AlertDialog.Builder(context).setMessage(context.getString(R.string.no_internet)).setNeutralButton(context.getString(R.string.ok), null).show()
                }
            })
        }

        /**
         * Shows up to two previews from the front of item.comments, plus a see-all link when there
         * are more than two. Example: with 5 comments, indexes 0 and 1 fill comment1 and comment2,
         * and the link reads see_all_comments + "5)".
         */
        private fun showComments(item: FeedElement, rootView: View?) {
            if (!item.comments.isEmpty()) {
                rootView!!.findViewById<LinearLayout>(R.id.comment1).visibility = View.VISIBLE
                rootView.findViewById<TextView>(R.id.comment1_text).text = item.comments.get(0).text
                rootView.findViewById<TextView>(R.id.comment1_username).text = item.comments.get(0).user_name + ":"
                rootView.findViewById<TextView>(R.id.comment1_date).text = item.comments.get(0).created
                Glide.with(context)
                        .load(item.comments.get(0).user_photo)
                        .apply(RequestOptions().centerCrop())
                        .into(rootView.findViewById<ImageView>(R.id.comment1_userphoto))

                if (item.comments.size > 1) {
                    rootView.findViewById<LinearLayout>(R.id.comment2).visibility = View.VISIBLE
                    rootView.findViewById<TextView>(R.id.comment2_text).text = item.comments.get(1).text
                    rootView.findViewById<TextView>(R.id.comment2_username).text = item.comments.get(1).user_name + ":"
                    rootView.findViewById<TextView>(R.id.comment2_date).text = item.comments.get(1).created
                    Glide.with(context)
                            .load(item.comments.get(1).user_photo)
                            .apply(RequestOptions().centerCrop())
                            .into(rootView.findViewById<ImageView>(R.id.comment2_userphoto))
                } else
                    rootView.findViewById<LinearLayout>(R.id.comment2).visibility = View.GONE

                if (item.comments.size > 2) {
                    // The count is put straight after the see_all_comments string, and a closing
                    // parenthesis follows it.
                    rootView.findViewById<TextView>(R.id.ver_mais_text).text = context.getString(R.string.see_all_comments) + item.comments.size.toString() + ")"
                    rootView.findViewById<LinearLayout>(R.id.ver_mais).visibility = View.VISIBLE
                    rootView.findViewById<LinearLayout>(R.id.ver_mais).setOnClickListener {
                        val bundle = Bundle()

                        // putParcelableArray needs FeedComment to be Parcelable; PostComments
                        // receives every comment, not only the two shown here.
                        bundle.putParcelableArray("Comments", item.comments.toTypedArray())
                        val postComments = PostComments()
                        postComments.arguments = bundle
                        (context as MainActivity).performTransaction(postComments)
                    }
                } else {
                    rootView.findViewById<LinearLayout>(R.id.ver_mais).visibility = View.GONE
                }
            } else {
                // With no comments, ver_mais is reused as a plain label showing no_comments. Its
                // listener is replaced with an empty one so a recycled row does not keep another
                // post's see-all action.
                rootView!!.findViewById<LinearLayout>(R.id.comment1).visibility = View.GONE
                rootView.findViewById<LinearLayout>(R.id.comment2).visibility = View.GONE
                rootView.findViewById<LinearLayout>(R.id.ver_mais).visibility = View.VISIBLE
                rootView.findViewById<TextView>(R.id.ver_mais_text).text = context.getString(R.string.no_comments)
                rootView.findViewById<LinearLayout>(R.id.ver_mais).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                    }
                })
            }
        }


        /**
         * Exactly one of the liked and not_liked icons is visible after each bind.
         */
        private fun toggleLike(liked: Boolean, rootView: View?) {
            if (liked) {
                rootView!!.findViewById<ImageView>(R.id.liked).visibility = View.VISIBLE
                rootView.findViewById<ImageView>(R.id.not_liked).visibility = View.GONE
            } else {
                rootView!!.findViewById<ImageView>(R.id.liked).visibility = View.GONE
                rootView.findViewById<ImageView>(R.id.not_liked).visibility = View.VISIBLE
            }
        }

        /**
         * The poster's photo is loaded on every bind, so a recycled row gets this item's photo
         * rather than the previous one.
         */
        private fun loadPostUserPhoto(item: FeedElement, rootView: View?) {
            Glide.with(context)
                    .load(item.user_photo)
                    .apply(RequestOptions().centerCrop())
                    .into(rootView!!.findViewById<ImageView>(R.id.post_user_photo))
        }


        /**
         * With a photo, the image and the loading spinner both show until Glide reports success or
         * failure. A tap opens FullScreenImage with the photo path under "ImagePath".
         */
        private fun loadPostImage(item: FeedElement, rootView: View?) {
            if (!item.photo.isNullOrEmpty()) {
                rootView!!.findViewById<ImageView>(R.id.image).visibility = View.VISIBLE
                rootView.findViewById<ProgressBar>(R.id.loading).visibility = View.VISIBLE
                rootView.findViewById<ImageView>(R.id.image).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        val i = Intent(context, FullScreenImage::class.java)
                        i.putExtra("ImagePath", item.photo)
                        context!!.startActivity(i)
                    }
                })

                Glide.with(context)
                        .load(item.photo)
                        .apply(RequestOptions().placeholder(R.drawable.image_not_found))
                        .listener(object : RequestListener<Drawable> {
                            // Returning true tells Glide the result has been handled, so Glide
                            // does not set it on the target itself. That is why the drawable is
                            // set by hand here after the spinner is hidden.
                            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                rootView!!.findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                                rootView!!.findViewById<ImageView>(R.id.image).setImageDrawable(resource)
                                Log.e("image", "success")
                                return true
                            }

                            // Returning true also stops Glide's own failure handling on the
                            // target, and the image view is hidden instead of being left showing
                            // its placeholder.
                            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                rootView!!.findViewById<ImageView>(R.id.image).visibility = View.GONE
                                rootView!!.findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                                Log.e("image", "failed")
                                return true
                            }

                        })
                        .into(rootView.findViewById<ImageView>(R.id.image))
            } else {
                rootView!!.findViewById<ImageView>(R.id.image).visibility = View.GONE
                rootView.findViewById<ProgressBar>(R.id.loading).visibility = View.GONE
                // The empty listener replaces one left on a recycled row that had a photo, so
                // tapping the hidden image does nothing.
                rootView.findViewById<ImageView>(R.id.image).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {

                    }
                })
            }
        }

        override fun getItem(position: Int): FeedElement {
            return elements[position]
        }

        override fun getItemId(position: Int): Long {
            return elements[position].post_id.toLong()
        }

        override fun getCount(): Int {
            return elements.size
        }

        /* OPTIONS DROPDOWN */
        fun OptionsDialog(view:View,activity:Activity,item: FeedElement,rootView: View,fragment: SocialFeed) {
            // OptionsDropdownOnItemClickListener matches these two labels against the same string
            // resources, so the entries must stay plain edit and delete strings.
            var contents = arrayOf(fragment.getString(R.string.edit), fragment.getString(R.string.delete))

            val popupWindow = popupWindow(
                    contents,
                    -1,
                    activity,
                    item,
                    rootView,
                    fragment
            )
            // The dropdown hangs below the options icon, moved 4 px to the left.
            popupWindow.showAsDropDown(view, -4, 0)
        }


        fun popupWindow(popUpContents: Array<String>, colorId: Int, activity: Activity, item: FeedElement, rootView: View, fragment: SocialFeed): PopupWindow {
            var displaySize = Point()
            activity.windowManager.defaultDisplay.getSize(displaySize)

            val dropDownList = ListView(activity)
            val popupWindow = PopupWindow(activity)
            dropDownList.adapter = popupAdapter(popUpContents, activity)
            dropDownList.onItemClickListener = OptionsDropdownOnItemClickListener(popupWindow, activity, item, rootView, fragment)

            // Focusable lets the popup take key input, such as the back key, while it is shown.
            popupWindow.isFocusable = true
            // The width is fixed at 160 dp, turned into pixels by Utils.dpToPx; the height follows
            // the list content.
            popupWindow.width = Utils.dpToPx(160, activity)
            popupWindow.height = WindowManager.LayoutParams.WRAP_CONTENT
            popupWindow.contentView = dropDownList

            return popupWindow
        }

        private fun popupAdapter(contentArray: Array<String>, context: Context): ArrayAdapter<String> {
            // Each row is a new white TextView at 18 sp with 8 dp of vertical padding. convertView
            // is not reused, which is fine for a two-row list.
            return object : ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, contentArray) {

                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val item = getItem(position)
                    val view = TextView(context)
                    view.text = item
                    view.textSize = 18f
                    view.setPadding(10, Utils.dpToPx(8, context), 10, Utils.dpToPx(8, context))
                    view.setTextColor(Color.WHITE)
                    return view
                }

            }
        }

        class OptionsDropdownOnItemClickListener(private val popupWindow: PopupWindow, val activity: Activity, val item: FeedElement, val rootView: View, val fragment: SocialFeed) : AdapterView.OnItemClickListener {

            /**
             * The action is chosen by comparing the tapped row's text with the delete and edit
             * strings. The popup is closed before either action runs.
             */
            override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                var contents = (view as TextView).text
                if (contents == activity.getString(R.string.delete)) {
                    popupWindow.dismiss()
                    deletePost(activity, item, rootView, fragment)
                }
                if (contents == activity.getString(R.string.edit)) {
                    popupWindow.dismiss()
                    editPost(activity, item)
                }
            }

            /**
             * EditPost gets the post through preferences rather than arguments. apply() updates
             * the in-memory preferences at once and writes to disk later, so EditPost reads the
             * new text and id as soon as it starts.
             */
            private fun editPost(activity: Activity, item: FeedElement) {
                val editor = App.instance.preferences!!.edit()
                editor.putString("PostComment", item.text)
                editor.putInt("PostId", item.post_id)
                editor.apply()
                (activity as MainActivity).performTransaction(EditPost())
            }

            /**
             * The post is deleted only after the user confirms. On success the list is fetched
             * again through updateFeedItems with no refresh layout, instead of removing the row
             * locally.
             */
            private fun deletePost(activity: Activity, item: FeedElement, rootView: View, fragment: SocialFeed) {
                AlertDialog.Builder(activity).setMessage(activity.getString(R.string.delete_post)).setNegativeButton(activity.getString(R.string.nao), null).setPositiveButton(activity.getString(R.string.sim), object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        dialog.dismiss()
                        App.instance.backOffice!!.deletePost(item.post_id, App.instance.preferences!!.getInt("UserId", -1), object : Listener<Any> {
                            override fun onResponse(response: Any?) {
                                if (response == null && rootView != null) {
                                    fragment.updateFeedItems(rootView, null)
                                } else
                                    Toast.makeText(activity, activity.getString(R.string.no_net_has_conection), Toast.LENGTH_SHORT).show()
                            }
                        })
                    }
                }).show()
            }
        }

    }

    companion object {

        /**
         * One plain message with an OK button; it does not start any sign-in flow itself.
         */
        internal fun UserNeedsAuthenticationDialog(context: Context) {
            AlertDialog.Builder(context).setMessage(context.getString(R.string.login_needed)).setPositiveButton(context.getString(R.string.ok), null).show()
        }

        /**
         * A session means only that a non-empty Username is stored; no token or server check is
         * made here.
         */
        internal fun checkUserHasSession(): Boolean {
            return App.instance.preferences!!.getString("Username", "") != ""
        }

        /**
         * Closes NewPost or EditPost and reloads the feed under it: add() kept the feed resumed,
         * so its onResume does not run on return.
         */
        internal fun backToFeed(activity: FragmentActivity) {
            // popBackStackImmediate runs at once, so the lookup after it sees the fragment now
            // shown in main_container. If that is not a SocialFeed, the as? cast gives null and
            // nothing reloads.
            activity.supportFragmentManager.popBackStackImmediate()
            val feed = activity.supportFragmentManager.findFragmentById(R.id.main_container) as? SocialFeed
            feed?.updateFeedItems(feed.view, null)
        }
    }
}
