package com.elmeto.seedatlas.i18n
internal val seedAtlasDataJapanese = emptyMap<String, String>()
internal val seedAtlasDataFrench = emptyMap<String, String>()
internal val seedAtlasDataSpanish = emptyMap<String, String>()
