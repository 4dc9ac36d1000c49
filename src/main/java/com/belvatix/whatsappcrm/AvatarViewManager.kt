/*
 * Registers a native component for JS whose avatar and estado props are passed to AvatarView, with
 * null or out-of-range values replaced first.
 */
package com.belvatix.whatsappcrm

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * Puente JS → AvatarView, expuesto como componente nativo "AvatarAsistente".
 */
class AvatarViewManager : SimpleViewManager<AvatarView>() {
    override fun getName(): String = "AvatarAsistente"

    override fun createViewInstance(ctx: ThemedReactContext): AvatarView = AvatarView(ctx)

    /**
     * A null avatar, such as when the prop is removed, falls back to AvatarView.POR_DEFECTO.
     */
    @ReactProp(name = "avatar")
    fun setAvatar(v: AvatarView, avatar: String?) { v.avatar = avatar ?: AvatarView.POR_DEFECTO }

    /**
     * Clamps any integer, including the default 0, into the range ESPERANDO..HABLANDO.
     */
    @ReactProp(name = "estado", defaultInt = 0)
    fun setEstado(v: AvatarView, estado: Int) { v.estado = estado.coerceIn(AvatarView.ESPERANDO, AvatarView.HABLANDO) }
}
