/*
 * Holds one plan product: IDs, term in months, Toman prices, and seat, client and storage limits.
 */
package com.example.util

data class PlanProduct(
    val productId: String,
    val planId: String,
    val months: Int,
    val priceToman: Long,
    val listPriceToman: Long,
    val maxMembers: Int,
    val maxClients: Int?,
    val storageBytes: Long
)
