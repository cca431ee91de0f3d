/*
 * Closes the optional billing gateway when the owning disposable effect leaves composition, and
 * skips a null gateway.
 */
package com.elmeto.seedatlas

import androidx.compose.runtime.DisposableEffectResult
import com.elmeto.seedatlas.billing.GooglePlayBillingGateway

/** 离开组合时关闭计费连接（可能尚未创建）。 */
class BillingDisposer(
    private val googlePlayBilling: GooglePlayBillingGateway?,
) : DisposableEffectResult {
    override fun dispose() {
        googlePlayBilling?.close()
    }
}
