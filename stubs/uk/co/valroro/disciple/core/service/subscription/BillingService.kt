// A stand-in for the app store's billing, which can't be had here: it answers unpaid.
package uk.co.valroro.disciple.core.service.subscription

import uk.co.valroro.disciple.core.kernel.model.value.*
import uk.co.valroro.disciple.core.service.subscription.dto.OwnedProductsDto

open class BillingService {
    open suspend fun fetchOwnedProducts(): Either<BasicError, OwnedProductsDto> = Either.Right(OwnedProductsDto())
}
