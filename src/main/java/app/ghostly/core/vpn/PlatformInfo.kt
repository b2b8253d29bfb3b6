/*
 * What the core needs from the platform it runs on: the app and device identity sent to the
 * cabinet and shown in support reports, and the few system actions the screens start.
 */
package app.ghostly.core.vpn

import app.ghostly.core.headerSafe

/** Платформа: версия, устройство и системные действия. */
interface PlatformInfo {
    /** Версия приложения. */
    val appVersion: String
    /** Имя системы, например "Linux" или "Android". */
    val os: String
    val osVersion: String
    /** Модель устройства как есть, в том числе не в ASCII. */
    val deviceModel: String
    /** [deviceModel], пригодная для HTTP-заголовка. */
    val deviceModelHeader: String get() = headerSafe(deviceModel)
    /** Постоянный идентификатор устройства. */
    val hwid: String
    /** Компьютер, а не телефон. */
    val isDesktop: Boolean

    /** Тип сети сейчас, для отчёта: "wifi", "mobile", "ethernet"… */
    fun networkType(): String
    /** Открыть ссылку в браузере или в приложении, которому она принадлежит. */
    fun openUrl(url: String)
    fun copyToClipboard(text: String)
    /** Поделиться текстом через системное окно. */
    fun share(text: String)
    /** Смещение местного времени от UTC, в минутах. */
    fun utcOffsetMinutes(): Int
}
