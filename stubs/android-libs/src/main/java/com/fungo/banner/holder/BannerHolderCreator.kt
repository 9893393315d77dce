// Stand-in for the com.fungo banner library (not served): makes the holders of a banner's pages.
package com.fungo.banner.holder

interface BannerHolderCreator<T, VH : BaseBannerHolder<T>> {
    fun onCreateBannerHolder(): VH
}
