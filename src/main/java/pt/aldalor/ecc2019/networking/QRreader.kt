package pt.aldalor.ecc2019.networking

import android.app.AlertDialog
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.google.zxing.Result
import me.dm7.barcodescanner.zxing.ZXingScannerView
import pt.aldalor.ecc2019.R

/**
 * The camera preview of me.dm7's scanner. A decoded code shows the user of NetworkingList.users
 * whose e-mail it holds (the code NetworkingList draws), or the decoded text; closing the dialog
 * scans again.
 */
class QRreader : AppCompatActivity(), ZXingScannerView.ResultHandler {

    private lateinit var scannerView: ZXingScannerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scannerView = ZXingScannerView(this)
        setContentView(scannerView)
    }

    override fun onResume() {
        super.onResume()
        scannerView.setResultHandler(this)
        scannerView.startCamera()
    }

    override fun onPause() {
        super.onPause()
        scannerView.stopCamera()
    }

    override fun handleResult(result: Result) {
        val user = NetworkingList.users.firstOrNull { it.email.equals(result.text, ignoreCase = true) }
        AlertDialog.Builder(this)
                .setMessage(if (user != null) listOfNotNull(user.name, user.email, user.phone).joinToString("\n") else result.text)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener { scannerView.resumeCameraPreview(this) }
                .show()
    }
}
