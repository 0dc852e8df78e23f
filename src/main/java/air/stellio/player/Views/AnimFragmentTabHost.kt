package air.stellio.player.Views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTabHost

/**
 * FragmentTabHost that slides the tab content: moving to a tab on the right plays the "right"
 * pair (new content enters, old content exits), moving left plays the "left" pair.
 */
class AnimFragmentTabHost @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        FragmentTabHost(context, attrs) {

    private var containerId = 0
    private var fragmentManager: FragmentManager? = null
    private var enterLeft = 0
    private var exitLeft = 0
    private var enterRight = 0
    private var exitRight = 0

    fun setAnimations(enterLeft: Int, exitLeft: Int, enterRight: Int, exitRight: Int) {
        this.enterLeft = enterLeft
        this.exitLeft = exitLeft
        this.enterRight = enterRight
        this.exitRight = exitRight
    }

    override fun setup(context: Context, manager: FragmentManager, containerId: Int) {
        super.setup(context, manager, containerId)
        this.containerId = containerId
        this.fragmentManager = manager
    }

    override fun setCurrentTab(index: Int) {
        val previous = currentTab
        val container = if (containerId != 0) rootView.findViewById<ViewGroup>(containerId) else null
        // Tabs are not animated before the host is on screen (first creation, restoring).
        if (container == null || previous < 0 || previous == index || !isShown) {
            super.setCurrentTab(index)
            return
        }
        val oldContent: View? = container.getChildAt(0)
        super.setCurrentTab(index)
        fragmentManager?.executePendingTransactions()
        if (currentTab == previous) return
        val toRight = index > previous
        val enter = if (toRight) enterRight else enterLeft
        val exit = if (toRight) exitRight else exitLeft
        if (enter != 0) {
            container.getChildAt(container.childCount - 1)?.startAnimation(AnimationUtils.loadAnimation(context, enter))
        }
        // The old fragment's view is already detached; it plays its exit on the container's
        // overlay and is dropped from there when done.
        if (exit != 0 && oldContent != null && oldContent.parent == null) {
            val overlay = container.overlay
            overlay.add(oldContent)
            val animation = AnimationUtils.loadAnimation(context, exit)
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}
                override fun onAnimationRepeat(animation: Animation) {}
                override fun onAnimationEnd(animation: Animation) {
                    post { overlay.remove(oldContent) }
                }
            })
            oldContent.startAnimation(animation)
        }
    }
}
