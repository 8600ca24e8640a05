package consent;

/** Marks ConsentParams' constructor as the Builder's own; it carries nothing. */
final class BuilderAccess {
}
