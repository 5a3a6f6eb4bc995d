package unnamed

import javafx.animation.Animation
import javafx.animation.Interpolator
import javafx.animation.RotateTransition
import javafx.event.EventHandler
import javafx.geometry.Point3D
import javafx.scene.Group
import javafx.scene.PerspectiveCamera
import javafx.scene.SceneAntialiasing
import javafx.scene.SubScene
import javafx.scene.input.ClipboardContent
import javafx.scene.input.MouseEvent
import javafx.scene.paint.Color
import javafx.scene.paint.PhongMaterial
import javafx.scene.shape.Box
import javafx.stage.Stage
import javafx.util.Duration
import kotlin.jvm.internal.Ref

/** The animated logo: a turning cube in a sub-scene that follows the size it is bound to. */
class LogoScene {
    private val cube = Box(120.0, 120.0, 120.0).also { it.material = PhongMaterial(Color.web("#3d7edb")) }
    private val group = Group(cube)
    private val subScene = SubScene(group, 300.0, 300.0, true, SceneAntialiasing.BALANCED)
    private val rotation = RotateTransition(Duration.seconds(12.0), cube).also {
        it.axis = Point3D(1.0, 1.0, 0.0)
        it.byAngle = 360.0
        it.cycleCount = Animation.INDEFINITE
        it.interpolator = Interpolator.LINEAR
    }

    init {
        subScene.camera = PerspectiveCamera()
        subScene.styleClass.add("animated-logo")
        // Keeps the cube in the middle whatever size the sub-scene is given.
        cube.translateXProperty().bind(subScene.widthProperty().divide(2))
        cube.translateYProperty().bind(subScene.heightProperty().divide(2))
        rotation.play()
    }

    fun scene(): SubScene = subScene

    fun isRunning(): Boolean = rotation.status == Animation.Status.RUNNING

    fun stop() = rotation.stop()
}

/** Records where the mouse was pressed on the logo. */
class PressHandler(private val x: Ref.DoubleRef, private val y: Ref.DoubleRef) : EventHandler<MouseEvent> {
    override fun handle(event: MouseEvent) {
        x.element = event.screenX
        y.element = event.screenY
    }
}

/** A release close to the press is a click on the logo, which opens the full-screen logo window. */
class ReleaseHandler(private val x: Ref.DoubleRef, private val y: Ref.DoubleRef, private val dialog: AboutDialog) :
    EventHandler<MouseEvent> {
    override fun handle(event: MouseEvent) {
        if (Math.abs(event.screenX - x.element) < CLICK_DISTANCE && Math.abs(event.screenY - y.element) < CLICK_DISTANCE) {
            AboutDialog.openLogoWindow(dialog)
        }
    }

    private companion object {
        const val CLICK_DISTANCE = 5.0
    }
}

/** Gives a stage the current theme's stylesheets. */
object StageThemer {
    fun style(stage: Stage) {
        stage.scene?.stylesheets?.let { sheets ->
            AppTheme.current().stylesheets().filter { it !in sheets }.forEach { sheets.add(it) }
        }
    }
}

/** The system clipboard. */
object ClipboardUtil {
    fun copy(text: String) {
        javafx.scene.input.Clipboard.getSystemClipboard().setContent(ClipboardContent().also { it.putString(text) })
    }
}

/** This installation and the licence holder. */
object Activation {
    class Installation(val id: String)
    class Licensee(val owner: String?)

    fun installation(): Installation = Installation(Settings.installationId.current())

    /** The owner is the e-mail address the current licence was issued to. */
    fun licensee(): Licensee = Licensee(AppContext.currentLicense()?.customerEmail)
}

/** The licence registration and the fields of a key. */
object LicenseService {
    class Registration {
        fun type(): LicenseType = AppContext.licenseClient.licenseType
        fun account(): String? = AppContext.currentLicense()?.customerEmail
    }

    class FieldsProvider {
        /** The `FIELD=VALUE` lines of a key text, in order. */
        fun fields(key: String): Map<String, String> = key.lineSequence()
            .map { it.trim() }
            .filter { it.indexOf('=') > 0 }
            .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
    }

    fun registration(): Registration = Registration()

    fun fieldsProvider(): FieldsProvider = FieldsProvider()
}
