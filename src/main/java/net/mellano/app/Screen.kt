package net.mellano.app

/** Which page of the app is showing. */
enum class Screen { Main, WhatsNew, Manual, About }
