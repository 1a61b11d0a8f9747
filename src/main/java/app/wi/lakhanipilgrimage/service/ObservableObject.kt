package app.wi.lakhanipilgrimage.service

import java.util.Observable

/**
 * App-wide message bus: observers (HomeActivity) get every value passed to [updateValue].
 */
class ObservableObject private constructor() : Observable() {

    fun updateValue(data: Any) {
        setChanged()
        notifyObservers(data)
    }

    companion object {
        private val instance = ObservableObject()

        @JvmStatic
        fun getInstance(): ObservableObject = instance
    }
}
