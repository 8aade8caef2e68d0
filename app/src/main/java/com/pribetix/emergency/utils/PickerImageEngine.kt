package com.pribetix.emergency.utils

/** The picker's Glide image engine under the name the chat rooms use. */
typealias PickerImageEngine = CoordinateSource
