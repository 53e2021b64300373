/*
 * Enumerates four kinds of action: CREATE, INVITE_MEMBER, ADD_CLIENT and UPLOAD.
 */
package com.example.util

enum class PlanAction { CREATE, INVITE_MEMBER, ADD_CLIENT, UPLOAD }
