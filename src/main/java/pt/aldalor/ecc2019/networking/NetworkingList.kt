/*
 * Lists the event's public users from BackOffice.getAllUsers, shows the logged-in user's QR code
 * and starts the QR scanner activity. onResume reloads the users on every resume. A list answer
 * fills the companion's users with everyone and publicUsers with those marked public, which
 * UsersAdapter shows; any other answer becomes the status text. The ListView's empty view is that
 * same status view, so it stays visible until public users arrive. The scanner opens from the
 * button when Utils.checkPhotoPermissions returns true, or from onRequestPermissionsResult once
 * PHOTO_PERMISSIONS is granted.
 */
package pt.aldalor.ecc2019.networking

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import pt.aldalor.backend.services.APIInterface
import pt.aldalor.backend.services.Listener
import pt.aldalor.ecc2019.App
import pt.aldalor.ecc2019.MainActivity
import pt.aldalor.ecc2019.PHOTO_PERMISSIONS
import pt.aldalor.ecc2019.R
import pt.aldalor.ecc2019.Utils

/**
 * The event's users for networking, opened from More: the public users with picture, name,
 * e-mail and phone, the logged-in user's own QR code (their e-mail) and a button to the QR reader.
 * The users are loaded in onResume, which the navigation bar's reload also reaches.
 */
class NetworkingList : Fragment() {

    /**
     * What the adapter shows; each load replaces it rather than changing it in place.
     */
    private var publicUsers: List<APIInterface.User> = ArrayList()
    /**
     * Created in onCreateView, before onResume can call notifyDataSetChanged on it.
     */
    private lateinit var adapter: UsersAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.networking_list, container, false)
        Utils.navigationBar(root, getString(R.string.users_label), activity!!)

        val listView = root.findViewById<ListView>(R.id.users_list)
        // The status view shows while the adapter is empty, and it also carries the text of a
        // failed load.
        listView.emptyView = root.findViewById(R.id.status_message)
        adapter = UsersAdapter()
        listView.adapter = adapter

        // A stored username marks a logged-in user. The QR code holds their stored e-mail, the
        // text QRreader matches against users.
        if (App.instance.preferences.getString("Username", "") != "") {
            val qrCode = root.findViewById<ImageView>(R.id.my_qr_code)
            qrCode.setImageBitmap(Utils.createQRCode(App.instance.preferences.getString("Email", "")!!, activity!!))
            qrCode.visibility = View.VISIBLE
        }

        root.findViewById<View>(R.id.scan_bt).setOnClickListener {
            if (Utils.checkPhotoPermissions(this)) {
                (activity as MainActivity).startNewIntent(QRreader::class.java)
            }
        }
        return root
    }

    override fun onResume() {
        super.onResume()
        App.instance.backOffice.getAllUsers(object : Listener<Any> {
            override fun onResponse(result: Any?) {
                if (!isAdded) return
                // Only elements that are APIInterface.User are kept; anything else in the list is
                // dropped.
                if (result is List<*>) {
                    users = result.filterIsInstance<APIInterface.User>()
                    publicUsers = users.filter { it.isPublic }
                    adapter.notifyDataSetChanged()
                } else {
                    // A non-list answer is shown as the status. One that is not a String gives
                    // null through as?, which leaves the text empty.
                    view!!.findViewById<TextView>(R.id.status_message).text = result as? String
                }
            }
        })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PHOTO_PERMISSIONS && Utils.checkGrantedPermissions(grantResults)) {
            (activity as MainActivity).startNewIntent(QRreader::class.java)
        }
    }

    inner class UsersAdapter : BaseAdapter() {

        override fun getCount(): Int = publicUsers.size

        override fun getItem(position: Int): APIInterface.User = publicUsers[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Rows are reused, so every field is set again; a recycled row then shows none of the
            // previous user's data.
            val row = convertView ?: layoutInflater.inflate(R.layout.networking_list_item, parent, false)
            val user = getItem(position)
            // Glide loads the picture cropped to a circle and shows the template image while it
            // loads.
            Glide.with(this@NetworkingList).load(user.picture)
                    .apply(RequestOptions().circleCrop().placeholder(R.drawable.login_template))
                    .into(row.findViewById(R.id.user_picture))
            row.findViewById<TextView>(R.id.user_name).text = user.name
            row.findViewById<TextView>(R.id.user_email).text = user.email
            row.findViewById<TextView>(R.id.user_phone).text = user.phone
            return row
        }
    }

    companion object {
        /** Every user of the last load, public or not; QRreader matches a scanned e-mail here. */
        var users: List<APIInterface.User> = ArrayList()
    }
}
