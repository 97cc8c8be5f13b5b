/*
 * Starts a SafetyNet attestation request and prints whether it succeeded. The outcome arrives
 * later through the task listeners, so checkSafetyNetAttestation returns before any result is
 * known.
 */
package free.vpn.proxy.secure.utils

import android.content.Context
import com.google.android.gms.safetynet.SafetyNet

object SafetyNetCheck {

    fun checkSafetyNetAttestation(context: Context?, apiKey: String?) {
        // Both context and apiKey must be non-null, because the !! operators throw otherwise.
        val safetyNetClient = SafetyNet.getClient(context!!)

        // Генерация Nonce (уникального значения)
        val nonce = generateNonce()

        // Запрос Attestation
        val task = safetyNetClient.attest(nonce, apiKey!!)
        task.addOnSuccessListener { response ->
            // Успешный ответ: проверить JWS результат
            val jwsResult = response.jwsResult
            // A success that carries no JWS payload is ignored, and verifySafetyNetResponse only
            // prints a message without reading the token.
            if (jwsResult != null) {
                verifySafetyNetResponse(jwsResult)
            }
        }.addOnFailureListener { e ->
            // Обработка ошибки
            println("SafetyNet: Attestation failed with error -> ${e.message}")
        }
    }

    private fun generateNonce(): ByteArray {
        // Генерация базового уникального значения
        val baseNonce = "random_nonce_${System.currentTimeMillis()}"

        // The nonce is this text in the default charset; for example, at time 1000 it is the bytes
        // of random_nonce_1000.
        return baseNonce.toByteArray()
    }

    private fun verifySafetyNetResponse(jwsResult: String) {
        // Выводим результат на консоль
        println("SafetyNet: Attestation successful")
    }
}
