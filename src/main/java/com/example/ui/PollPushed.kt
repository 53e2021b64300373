/*
 * Shows the error text as a long toast, launched on the main dispatcher.
 */
package com.example.ui

import android.widget.Toast
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun MainViewModel.pollPushed(error: String) {
    viewModelScope.launch(Dispatchers.Main) {
        Toast.makeText(getApplication(), error, Toast.LENGTH_LONG).show()
    }
}
