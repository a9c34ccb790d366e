/*
 * How a redeem code is applied: DryRun only checks it, ForceApply applies it even over an active
 * subscription, Default applies it when nothing prevents it.
 */
package redeem

enum class RedeemMode {
    Default,
    DryRun,
    ForceApply
}
