/*
 * Owned product names and subscription state, defaulting to none and unsubscribed.
 */
package uk.co.valroro.disciple.core.service.subscription.dto

class OwnedProductsDto(val productNames: List<String> = emptyList(), val isSubscribed: Boolean = false)
