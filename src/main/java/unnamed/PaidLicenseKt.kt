package unnamed

/** Whether the agreement type of the licence is anything other than [AgreementType.FREE]. */
val License.isPaid: Boolean get() = agreementType != AgreementType.FREE

/** Same as [isPaid]. */
val License.hasPaidAgreement: Boolean get() = isPaid
