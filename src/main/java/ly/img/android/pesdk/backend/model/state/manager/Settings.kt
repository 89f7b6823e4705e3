package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcelable

/**
 * Base type of every settings model; [ImglySettings] holds the value handling.
 */
abstract class Settings<T : Settings<T>> : StateObservable(), Parcelable, Cloneable
