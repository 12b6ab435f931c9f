package si.valrinia.POS_local.orders_full.fiscalization.cfurs.func_business_premise.structs;

/**
 * Which of the two forms a premise identifier takes.
 */
public enum SFursBPIdentifierChoice {
    RealEstateBP,
    PremiseType
}
