package unnamed

// What the *Factory suppliers build: their targets kept no members, so each is a plain class.
class EiInstance
class GaInstance
class GcInstance
class GeInstance
class GgInstance
class GoInstance
class GvInstance
class GzInstance
class HaInstance
class HbInstance
class HcInstance
class HeInstance
class HhInstance
class HhTypeInstance
class HjInstance
class HlInstance
class HnInstance
class HpInstance
class HrInstance
class HrTypeInstance
class HtInstance
class HtTypeInstance
class HvInstance
class HvTypeInstance
class HxInstance
