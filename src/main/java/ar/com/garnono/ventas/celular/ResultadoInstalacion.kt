/*
 * Handles the status broadcast of a PackageInstaller session. When Android needs the user to
 * confirm, it opens the confirmation screen the installer sent. Success and a user cancel stay
 * silent, and any other status shows a long toast with the installer's message or a generic one.
 */
package ar.com.garnono.ventas.celular

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.Toast

/** Recibe el resultado del instalador y avisa si la actualización falló. */
class ResultadoInstalacion : BroadcastReceiver() {

    /**
     * The untyped getParcelableExtra below is deprecated on newer Android versions.
     */
    @Suppress("DEPRECATION")
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra counts as STATUS_FAILURE and falls through to the toast.
        when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Android pide confirmación al usuario.
                val confirmar = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                // A receiver has no activity task, so NEW_TASK is needed to start the screen;
                // without the extra, nothing happens.
                if (confirmar != null) context.startActivity(confirmar.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            PackageInstaller.STATUS_SUCCESS -> Unit
            // Instalación cancelada: no se avisa.
            PackageInstaller.STATUS_FAILURE_ABORTED -> Unit
            else -> {
                val detalle = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    ?: "Android rechazó la instalación."
                Toast.makeText(context, "No se pudo actualizar: $detalle", Toast.LENGTH_LONG).show()
            }
        }
    }
}
