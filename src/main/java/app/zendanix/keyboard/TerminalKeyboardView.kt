package app.zendanix.keyboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.Button
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.customview.widget.ExploreByTouchHelper

/**
 * All durations are in milliseconds. Hold and first repeat both take 350 ms.
 */
private const val HOLD_THRESHOLD_MS = 350L

private const val REPEAT_INITIAL_DELAY_MS = 350L

private const val REPEAT_INTERVAL_MS = 60L

private const val PRESS_ANIM_IN_MS = 70L

private const val PRESS_ANIM_OUT_MS = 110L

private const val PRESS_SCALE_PEAK = 1.03f

private const val SNAP_TOLERANCE_DP = 8f

/**
 * The custom terminal keyboard, drawn on one [Canvas] as a single view with a
 * single hit-test: an accessory row (two top-row keys, the clipboard key and the
 * arrow panel), the body grid for the current [KeyboardPage], and a bottom row
 * with the modifiers, space, the expand/collapse toggle and Enter.
 *
 * Key presses go to [dispatcher]; modifier taps go to [keyboardState], and
 * [setModifierStates] repaints their state. Colors come from [Palette].
 */
class TerminalKeyboardView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

  /** The visual theme. */
  data class Palette(
    val deck: Int,
    val key: Int,
    val keyAlt: Int,
    /** Key fill while it is held down (also the press and long-press bubble fill). */
    val keyPressed: Int,
    val keyActive: Int,
    val accent: Int,
    val accentDeep: Int,
    val accentBright: Int,
    val divider: Int,
    val textPrimary: Int,
    val textDim: Int,
    /** Glyph color for the Enter arrow and locked-modifier labels. */
    val enterGlyph: Int,
    /** Key corner radius in px. */
    val radiusPx: Float,
  ) {
    companion object {
      /** The default colors, used until [applyPalette] is called. */
      fun defaults() = Palette(
        deck = 0xFF131F38.toInt(),
        key = 0xFF1B2947.toInt(),
        keyAlt = 0xFF16233F.toInt(),
        keyPressed = 0xFF26365B.toInt(),
        keyActive = 0xFF24406E.toInt(),
        accent = 0xFF7FA3EF.toInt(),
        accentDeep = 0xFF3D5A96.toInt(),
        accentBright = 0xFFA5C0FF.toInt(),
        divider = 0xFF1D2C4A.toInt(),
        textPrimary = 0xFFDCE6F8.toInt(),
        textDim = 0xFF7C8DB0.toInt(),
        enterGlyph = 0xFF071120.toInt(),
        radiusPx = 8f,
      )
    }
  }

  /** Where key presses go. */
  internal var dispatcher: TerminalKeyDispatcher? = null

  /** The modifier state machine that modifier taps go to. */
  internal var keyboardState: KeyboardState? = null

  /** Haptic feedback for presses. */
  internal var haptics: KeyboardHaptics? = null

  /** Key click sounds. */
  internal var sound: KeyboardSound? = null

  /** Live modifier states, keyed by [ModifierKey]. */
  private var modifierStates: Map<ModifierKey, ModifierState> = emptyMap()

  /** Replaces the modifier states; repaints only when they changed. */
  fun setModifierStates(states: Map<ModifierKey, ModifierState>) {
    // Map equality, so a new map with the same entries causes no repaint.
    if (states == modifierStates) return
    modifierStates = states
    invalidate()
  }

  /** Whether the body rows are shown; when false only the accessory and bottom rows remain. */
  var expanded: Boolean = true
    set(value) {
      // Expanding or collapsing changes the measured height, so a layout is requested. Geometry is
      // also rebuilt now, at the current width.
      if (field == value) return
      field = value
      requestLayout()
      rebuildGeometry()
    }

  /** The visible page of the body grid. */
  private var page: KeyboardPage = KeyboardPage.ALPHA

  /** Invoked when the clipboard key is pressed. */
  var onOpenClipboard: (() -> Unit)? = null

  /** Invoked when the bottom row's expand/collapse toggle is tapped. */
  var onToggleExpanded: (() -> Unit)? = null

  /** The alt-key settings last applied by [refreshAltSettings]. */
  private var laidOutAlt: Pair<String, List<AltKey>>? = null

  /**
   * Picks up a changed alt-key layout. No-op when nothing changed.
   */
  fun refreshAltSettings() {
    val now = KeyboardSettings.current.let {
      it.altToggleLabel to it.altKeys
    }
    // Pair equality compares both the label and the alt-key list.
    if (now == laidOutAlt) return
    laidOutAlt = now
    // Re-measure: the body's height changes with the alt row.
    requestLayout()
    rebuildGeometry()
    invalidate()
  }

  private var palette = Palette.defaults()

  /** Applies a new theme and repaints. */
  fun applyPalette(palette: Palette) {
    this.palette = palette
    invalidate()
  }

  // ── Geometry (built in rebuildGeometry) ───────────────────────────────────
  private var rowHeightPx = 0f
  private var accessoryHeightPx = 0f
  private var padH = 0f
  private var padV = 0f
  private var keyGap = 0f

  /**
   * A laid-out cell. KIND_KEY cells carry a key, KIND_MODIFIER cells a slot, and KIND_TOGGLE cells
   * neither.
   */
  private class Cell(
    val kind: Int,
    val key: KeyboardKey? = null,
    val slot: ModifierSlot? = null,
    val inArrowPanel: Boolean = false,
    val isEnter: Boolean = false,
    val alt: Boolean = false,
    val isSpace: Boolean = false,
    val bordered: Boolean = false,
    val weight: Float = 1f,
  ) {
    val rect = RectF()

    /**
     * Set on the `,` and `.` keys directly above the space bar: the bottom
     * [spaceGuardTrimPx] of their rect does not hit them, so a touch there
     * falls through to the nearest key instead.
     */
    var spaceGuard: Boolean = false

    /** 0 = no hold action, 1 = built-in hold action, 2 = user-overridden hold action. */
    var holdBadge: Int = 0
  }

  /** The laid-out cells; rebuilt by [rebuildGeometry]. */
  private val cells = ArrayList<Cell>(48)

  /** Bounds (left/top/right/bottom per cell, in cells' order) + snap biases for
   * [KeyHitResolver]; rebuilt alongside the geometry. */
  private var snapRects = FloatArray(0)
  private var snapBias = FloatArray(0)

  /** The arrow keys' backdrop panel in the accessory row. */
  private var arrowPanel = RectF()

  /** One entry per touch pointer, keyed by pointer id, so two held pointers
   * both produce their keys. */
  private val presses = HashMap<Int, Press>(2)

  /** The cells currently held by at least one pointer, for a quick
   * "pressed?" check during onDraw (kept in sync with [presses]). */
  private val pressedCells = HashSet<Cell>(2)

  /** Main-thread handler for the hold and key-repeat timers. */
  private val handler = Handler(Looper.getMainLooper())

  /**
   * Per-cell press-scale animations. Cells without an entry paint at exactly 1×.
   */
  private val cellAnims = HashMap<Cell, CellAnim>(2)

  // ── Paints ────────────────────────────────────────────────────────────────
  private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
  private val panelPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
  private val modifierPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
  private val bubbleTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    textAlign = Paint.Align.CENTER
    typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
  }

  /** Strokes the drawn glyphs (Enter arrow, clipboard, keyboard toggle). Every
   * caller sets color and width. */
  private val glyphPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeCap = Paint.Cap.ROUND
    strokeJoin = Paint.Join.ROUND
  }

  /** Dots: the locked-modifier mark, hold badges and the toggle glyph's keys. */
  private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val bounds = Rect()
  private val scratch = RectF()
  /** Reused press-bubble rect, so drawing the bubble allocates nothing. */
  private val bubbleScratch = RectF()

  private val deckA11y = DeckAccessibility()

  /** How far a finger may stray outside a cell and still count as on it. */
  private var touchSlop = ViewConfiguration.get(context).scaledTouchSlop.toFloat()

  init {
    isClickable = true
    isFocusable = true
    ViewCompat.setAccessibilityDelegate(this, deckA11y)
  }

  /** Animate one cell's press scale toward 1.03 (pressed) or 1 (released). */
  private fun animateScale(cell: Cell, pressed: Boolean) {
    // Starts from the current value, so a release in the middle of a press animation shrinks back
    // from wherever it had reached.
    val anim = cellAnims.getOrPut(cell) { CellAnim() }
    anim.from = anim.value
    anim.to = if (pressed) PRESS_SCALE_PEAK else 1f
    anim.startedAt = SystemClock.elapsedRealtime()
    anim.duration = if (pressed) PRESS_ANIM_IN_MS else PRESS_ANIM_OUT_MS
  }

  // ── Measure & layout ──────────────────────────────────────────────────────

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val density = resources.displayMetrics.density
    val config = resources.configuration
    // The tablet cutoff of 600 matches isTablet(), so measure and geometry agree on the layout.
    val widthDp = config.screenWidthDp
    val shortPhone = config.screenHeightDp < 480
    val tablet = widthDp >= 600
    val rowPx = dp(bodyRowHeightDp(shortPhone), density)
    val stripPx = dp(accessoryHeightDp(tablet, shortPhone), density)
    val gapPx = dp(5f, density)
    val verticalPadding = dp(6f, density)
    // Counts the top and bottom 6dp padding, two strip-height rows (accessory and bottom) and one
    // 6dp gap, plus a second 6dp gap below the body rows when expanded. For a normal phone on the
    // alpha page that is 12 + 80 + 6 + 5×44 + 4×5 + 6 = 344dp, and 98dp when collapsed.
    var height = verticalPadding * 2f + stripPx * 2f + dp(6f, density)
    if (expanded) {
      val rows = bodyRowCount()
      height += rows * rowPx + (rows - 1) * gapPx + dp(6f, density)
    }
    setMeasuredDimension(
      getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
      height.toInt(),
    )
  }

  /**
   * Every rect depends on the width, so the geometry is rebuilt on any size change.
   */
  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    rebuildGeometry()
  }

  private fun bodyRowCount(): Int = if (expanded) bodyRows().size else 0

  private fun bodyRows(): List<List<KeyboardKey>> {
    val tablet = isTablet()
    val shortPhone = isCompactHeight()
    if (page == KeyboardPage.SYMBOL) {
      val custom = KeyLayouts.symbolCustomRow(KeyboardSettings.current.altKeys)
      return buildList {
        add(KeyLayouts.phoneSymbolRow1)
        add(KeyLayouts.phoneSymbolRow2)
        // Symbol row 3 is dropped for the custom row only on tablets and short phones. A normal
        // phone with a custom row gets 5 symbol rows; a tablet gets 4.
        if (custom.isEmpty() || (!tablet && !shortPhone)) add(KeyLayouts.phoneSymbolRow3)
        if (custom.isNotEmpty()) add(custom)
        add(KeyLayouts.phoneSymbolNavRow)
      }
    }
    if (tablet) {
      return listOf(KeyLayouts.tabletR1, KeyLayouts.tabletR2, KeyLayouts.tabletR3, KeyLayouts.tabletR4)
    }
    return buildList {
      add(KeyLayouts.phoneDigitRow)
      add(KeyLayouts.phoneRowQ)
      add(KeyLayouts.phoneRowA)
      add(if (shortPhone) KeyLayouts.phoneRowZCompact else KeyLayouts.phoneRowZ)
      if (!shortPhone) add(KeyLayouts.phonePunctRow)
    }
  }

  /**
   * Size and place every cell for the current width and configuration. Body
   * rows divide the width by their summed [KeyboardKey.weight].
   */
  private fun rebuildGeometry() {
    val density = resources.displayMetrics.density
    val tablet = isTablet()
      val shortPhone = isCompactHeight()

    rowHeightPx = dp(bodyRowHeightDp(shortPhone), density)
    accessoryHeightPx = dp(accessoryHeightDp(tablet, shortPhone), density)
    padH = dp(5f, density)
    padV = dp(6f, density)
    keyGap = dp(4f, density)

    // Animations are keyed by Cell instances, and a rebuild replaces every cell, so old entries
    // would never be drawn or removed.
    cells.clear()
    cellAnims.clear()

    val sideInset = padH

    // ── Accessory row: two top-row keys, clipboard, then the arrow panel ─────
    val y = padV

    val arrowPadInner = dp(8f, density)
    val arrowCellSpacing = dp(9f, density)
    val altWidth = dp(if (tablet) 58f else 48f, density)
    val escWidth = dp(if (tablet) 66f else 56f, density)
    val clipboardWidth = dp(if (tablet) 66f else 52f, density)
    val primaryGap = dp(5f, density)
    val groupGap = dp(4f, density)
    addCell(topCell(KeyLayouts.topRowSpec[0], alt = true), sideInset, y, altWidth, accessoryHeightPx)
    var topX = sideInset + altWidth + primaryGap
    addCell(topCell(KeyLayouts.topRowSpec[1], alt = true), topX, y, escWidth, accessoryHeightPx)
    topX += escWidth + primaryGap
    addCell(topCell(KeyLayouts.clipboardKey, alt = true), topX, y, clipboardWidth, accessoryHeightPx)

    // The arrow cell height is the accessory height less 8dp, and its natural width is 12dp more.
    // On a phone that gives 32dp tall by 44dp wide, and a natural panel width of 4×44 + 3×9 + 2×5
    // = 213dp.
    val arrowCellHeight = accessoryHeightPx - arrowPadInner
    val arrowCellWidth = arrowCellHeight + dp(12f, density)
    val arrowPanePadding = dp(5f, density)
    topX += clipboardWidth + groupGap
    val arrowPaneWidth = width - padH - topX
    val naturalArrowWidth = 4f * arrowCellWidth + 3f * arrowCellSpacing + 2f * arrowPanePadding
    // When the room left of the clipboard key is too narrow, the four arrow cells shrink evenly,
    // but never below 26dp each.
    val actualArrowWidth = if (arrowPaneWidth < naturalArrowWidth) {
      ((arrowPaneWidth - 3f * arrowCellSpacing - 2f * arrowPanePadding) / 4f)
        .coerceAtLeast(dp(26f, density))
    } else {
      arrowCellWidth
    }
    val panelWidth = actualArrowWidth * 4f + 3f * arrowCellSpacing + 2f * arrowPanePadding
    val panelHeight = arrowPanePadding + arrowCellHeight + arrowPanePadding
    // The panel is right-aligned against the side padding and centered vertically in the accessory
    // row.
    arrowPanel.set(
      width - padH - panelWidth,
      y + (accessoryHeightPx - panelHeight) / 2f,
      width - padH,
      y + (accessoryHeightPx - panelHeight) / 2f + panelHeight,
    )
    var ax = arrowPanel.left + arrowPanePadding
    val ay = arrowPanel.top + arrowPanePadding
    // Entries after the first two are laid into the arrow panel; panelWidth above is sized for
    // exactly four of them.
    for (key in KeyLayouts.topRowSpec.drop(2)) {
      addCell(Cell(KIND_KEY, key, alt = true, inArrowPanel = true), ax, ay, actualArrowWidth, arrowCellHeight)
      ax += actualArrowWidth + arrowCellSpacing
    }

    // ── Body ─────────────────────────────────────────────────────────────
    val accessoryGap = dp(6f, density)
    var bodyY = y + accessoryHeightPx + accessoryGap
    if (expanded) {
      val rows = bodyRows()
      rows.forEachIndexed { index, row ->
        addWeightedRow(keys = row.map(::bodyCell), y = bodyY, h = rowHeightPx)
        // The gap after the last body row is the 6dp accessory gap that separates the grid from
        // the bottom row.
        bodyY += rowHeightPx + if (index < rows.lastIndex) dp(5f, density) else accessoryGap
      }
    }

    // ── Bottom row: [modifier] [modifier] [space] [toggle] [Enter] ─────────
    // Modifier, space and Enter widths come from their weights; the
    // expand/collapse toggle has a fixed width.
    val bottomSymbols = listOf(
      (KeyLayouts.modifierSlots[0] to KIND_MODIFIER),
      (KeyLayouts.modifierSlots[1] to KIND_MODIFIER),
      (KeyboardKey(KeyAction.Text(' '), "space") to KIND_KEY),
    )
    // The weights sum to 6.8 with Enter included. For a 360dp-wide view the usable width is 360 −
    // 10 − 44 − 16 = 290dp, so each modifier is about 46.9dp, space about 140.7dp and Enter about
    // 55.4dp.
    val bottomWeights = floatArrayOf(1.1f, 1.1f, 3.3f)
    val toggleWidth = dp(44f, density)
    val returnWeight = 1.3f
    val totalWeight = bottomWeights.sum() + returnWeight
    // Four gaps separate the five bottom cells: modifier, modifier, space, toggle and Enter.
    val gapsWidth = keyGap * 4f
    val usableWidth = width - 2 * sideInset - toggleWidth - gapsWidth
    var x = sideInset
    bottomSymbols.forEachIndexed { index, (symbol, kind) ->
      val w = usableWidth * (bottomWeights[index] / totalWeight)
      if (kind == KIND_MODIFIER) {
        addCell(Cell(KIND_MODIFIER, slot = symbol as ModifierSlot), x, bodyY, w, accessoryHeightPx)
      } else {
        addCell(Cell(kind, symbol as KeyboardKey, alt = true, isSpace = true), x, bodyY, w, accessoryHeightPx)
      }
      x += w + keyGap
      // The fixed-width toggle is inserted right after space (index 2), before Enter.
      if (index == 2) {
        addCell(Cell(KIND_TOGGLE), x, bodyY, toggleWidth, accessoryHeightPx)
        x += toggleWidth + keyGap
      }
    }
    val returnCell = Cell(KIND_KEY, KeyboardKey(KeyAction.Code(KeyEvent.KEYCODE_ENTER), "Enter"), isEnter = true)
    addCell(returnCell, x, bodyY, usableWidth * (returnWeight / totalWeight), accessoryHeightPx)

    // Mark the , and . keys that sit directly above the space bar (horizontal
    // overlap of more than half the key width). Computed from the laid-out
    // rects, so it follows every layout.
    val space = cells.firstOrNull { it.isSpace }
    // Set before the marking loop and before snapRects, which both use it. With a 44dp row the
    // guard is 19.8dp.
    spaceGuardTrimPx = rowHeightPx * 0.45f
    space?.let { sb ->
      cells.forEach { punct ->
        if (punct.kind == KIND_KEY &&
          (punct.key?.label == "," || punct.key?.label == ".") &&
          punct.rect.right > sb.rect.left + punct.rect.width() * 0.5f &&
          punct.rect.left < sb.rect.right - punct.rect.width() * 0.5f &&
          punct.rect.bottom <= sb.rect.top + 1f
        ) {
          punct.spaceGuard = true
        }
      }
    }
    snapRects = FloatArray(cells.size * 4)
    snapBias = FloatArray(cells.size)
    for (i in cells.indices) {
      val c = cells[i]
      val r = c.rect
      snapRects[i * 4] = r.left
      snapRects[i * 4 + 1] = r.top
      snapRects[i * 4 + 2] = r.right
      // Guarded keys get the same trimmed bottom in the snap data that cellAt applies, so the two
      // hit paths agree.
      snapRects[i * 4 + 3] = if (c.spaceGuard) r.bottom - spaceGuardTrimPx else r.bottom
      // The space bar gets a snap bias of 0.55; every other cell gets 1.
      snapBias[i] = if (c.isSpace) KeyHitResolver.SPACE_BIAS else 1f
    }
    // Newly built cells start with holdBadge 0, so badges must be recomputed after every rebuild.
    refreshHolds()
    // The virtual accessibility views follow the cells.
    deckA11y.invalidateRoot()
  }

  /**
   * Recompute each key cell's hold badge from [overrides]; repaints only when
   * a badge changed.
   */
  fun refreshHolds(
    overrides: Map<String, HoldAction> = KeyboardSettings.current.holdOverrides,
  ) {
    var dirty = false
    for (cell in cells) {
      val key = cell.key
      // Badge 0 means no hold action, 1 a resolved built-in hold, and 2 a hold whose key id has a
      // user override.
      val nextBadge = when {
        cell.kind != KIND_KEY || key == null -> 0
        KeyHold.resolve(key, overrides) != null ->
          if (overrides.containsKey(KeyHold.keyId(key))) 2 else 1
        else -> 0
      }
      if (cell.holdBadge != nextBadge) {
        cell.holdBadge = nextBadge
        dirty = true
      }
    }
    if (dirty) invalidate()
  }

  private fun topCell(key: KeyboardKey, alt: Boolean) =
    Cell(KIND_KEY, key, alt = alt, bordered = true)

  private fun addCell(cell: Cell, x: Float, y: Float, w: Float, h: Float) {
    cell.rect.set(x, y, x + w, y + h)
    cells += cell
  }

  /** The body-grid cell for a key. The layouts' shift marker code becomes the
   * ⇧ modifier cell; every other key stays an ordinary key. */
  private fun bodyCell(key: KeyboardKey): Cell {
    val code = key.action as? KeyAction.Code
    // The layouts' shift marker code turns into a modifier cell bound to BODY_SHIFT, keeping the
    // key's weight so the row widths stay the same.
    if (code?.keyCode == KeyLayouts.SHIFT_MARKER) {
      return Cell(KIND_MODIFIER, slot = BODY_SHIFT, weight = key.weight)
    }
    return Cell(KIND_KEY, key, weight = key.weight)
  }

  /** Lay one body row: each cell's width is its share of the summed weights.
   * Cells map 1:1 to [keys]. */
  private fun addWeightedRow(keys: List<Cell>, y: Float, h: Float) {
    val weights = keys.map { it.weight }
    val total = weights.sum()
    // The width left after side padding and the gaps between keys is split by weight. For example,
    // weights 1, 1 and 2 give 25%, 25% and 50%.
    val usable = width - 2 * padH - keyGap * (keys.size - 1)
    var x = padH
    keys.forEachIndexed { i, cell ->
      val w = usable * (weights[i] / total)
      addCell(cell, x, y, w, h)
      x += w + keyGap
    }
  }

    private fun cellAt(x: Float, y: Float): Cell? {
        for (c in cells) {
            if (c.rect.contains(x, y)) {
                // The bottom spaceGuardTrimPx of a guarded `,` or `.` key is skipped rather than
                // matched, so the loop goes on and the snap resolver below can hand that touch to
                // a neighbour such as the space bar.
                if (c.spaceGuard && y > c.rect.bottom - spaceGuardTrimPx) continue
                return c
            }
        }
        // Exact hits win, in cells order; only a touch that hits no rect is snapped, within an 8dp
        // radius. A negative result means nothing is close enough, and the touch starts no press.
        val snap = KeyHitResolver.snap(
            x, y, dp(SNAP_TOLERANCE_DP, resources.displayMetrics.density), snapRects, snapBias,
        )
        return if (snap >= 0) cells[snap] else null
    }

    private var spaceGuardTrimPx: Float = 0f

  private fun isClipboardKey(key: KeyboardKey) =
    (key.action as? KeyAction.Code)?.keyCode == KeyLayouts.CLIPBOARD

  private fun isPageToggle(key: KeyboardKey) =
    (key.action as? KeyAction.Code)?.keyCode == Int.MIN_VALUE

  // ── Touch ─────────────────────────────────────────────────────────────────

  override fun onTouchEvent(event: MotionEvent): Boolean {
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        // Asks for MOVE events without batching, so bubble tracking and hold cancellation see each
        // sample. The parent is also told not to intercept, so a scrolling ancestor cannot take
        // the gesture.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) requestUnbufferedDispatch(event)
        parent?.requestDisallowInterceptTouchEvent(true)
        beginPress(event, event.getPointerId(0), event.getX(0), event.getY(0))
      }
      MotionEvent.ACTION_POINTER_DOWN -> {
        val i = event.actionIndex
        beginPress(event, event.getPointerId(i), event.getX(i), event.getY(i))
      }
      MotionEvent.ACTION_MOVE -> handleMove(event)
      // A non-final lift commits just that pointer; ACTION_UP is the last pointer and resolves
      // everything still held.
      MotionEvent.ACTION_POINTER_UP -> finishPress(event, event.getPointerId(event.actionIndex), true)
      MotionEvent.ACTION_UP -> finishAll(event, commit = true)
      MotionEvent.ACTION_CANCEL -> finishAll(event, commit = false)
    }
    // Always consumed so later pointers and moves keep arriving, even when the down hit no cell.
    return true
  }

  /**
   * Begin a press for one pointer. Modifiers and the toggle only give feedback
   * here and act on release; keys dispatch now (or arm a hold timer) and may
   * start a key repeat. Each pointer lands in its own [presses] entry.
   */
  private fun beginPress(event: MotionEvent, pointerId: Int, x: Float, y: Float) {
    // A touch that hits no cell and snaps to none creates no Press, so every later event for that
    // pointer is ignored.
    val cell = cellAt(x, y) ?: return
    // Start the touch-to-dispatch latency measurement.
    KeyboardLatencyProbe.onTouchDown(event.eventTime)
    val p = Press(cell, pointerId, x, y)
    presses[pointerId] = p
    pressedCells += cell
    // Key presses show a preview bubble.
    if (cell.kind == KIND_KEY) p.bubbleCell = cell
    animateScale(cell, pressed = true)
    invalidate()
    when (cell.kind) {
      KIND_KEY -> {
          val km = cell.key!!
          val resolved =
              KeyHold.resolve(km, KeyboardSettings.current.holdOverrides)
          p.hold = resolved
          when {
              isClipboardKey(km) -> {
                  haptics?.commit()
                  sound?.play(SoundKind.MODIFIER)
                  KeyboardLatencyProbe.onNoDispatch()
                  // A local command, not terminal input: open it on touch-down
                  // with no repeat or hold.
                  endPress(p)
                  invalidate()
                  onOpenClipboard?.invoke()
              }

              isPageToggle(km) -> {
                  // Switching pages is local: no dispatch, no hold or repeat.
                  haptics?.commit()
                  sound?.play(SoundKind.MODIFIER)
                  KeyboardLatencyProbe.onNoDispatch()
                  page = if (page == KeyboardPage.ALPHA) KeyboardPage.SYMBOL else KeyboardPage.ALPHA
                  endPress(p)
                  requestLayout()
                  rebuildGeometry()
                  invalidate()
              }

              resolved != null -> {
                  haptics?.press()
                  sound?.play(soundKindOf(cell))
                  // Hold-bound keys send nothing on touch-down; what they send is decided at
                  // release in commitPress.
                  p.holdPending = true
                  val r = Runnable {
                      // Guards the case where the press ended after this runnable was already
                      // taken off the queue.
                      if (p.finished) return@Runnable
                      // Long-press: the hold bubble appears, but the key only
                      // fires on release.
                      p.holdPending = false
                      p.armed = true
                      haptics?.commit() // you know the hold action took over
                      invalidate()
                  }
                  p.holdRunnable = r
                  hasHoldPress = true
                  handler.postDelayed(r, HOLD_THRESHOLD_MS)
              }

              else -> {
                  haptics?.press()
                  sound?.play(soundKindOf(cell))
                  dispatcher?.press(km.action)
                  KeyboardLatencyProbe.onFirstDispatch()
                  // Repeats start after 350 ms and then follow every 60 ms. A key held for 1 s
                  // sends the initial press plus repeats at 350, 410, … 950 ms, so 12 presses in
                  // all.
                  if (repeatable(km)) {
                      val repeat = object : Runnable {
                          override fun run() {
                              if (p.finished) return
                              dispatcher?.press(km.action)
                              KeyboardLatencyProbe.onFirstDispatch()
                              sound?.play(soundKindOf(p.cell))
                              p.repeatCount += 1
                              handler.postDelayed(this, REPEAT_INTERVAL_MS)
                          }
                      }
                      p.repeatRunnable = repeat
                      handler.postDelayed(repeat, REPEAT_INITIAL_DELAY_MS)
                  }
              }
          }
      }
      // Modifiers and the toggle only give feedback here. Their action waits for the lift, and
      // only if the lift stays within the slop-expanded cell.
      KIND_MODIFIER, KIND_TOGGLE -> {
          haptics?.press()
          sound?.play(SoundKind.MODIFIER)
      }
    }
  }

  /** True while any pointer has a pending or armed hold. */
  private var hasHoldPress = false

    /**
     * A MOVE cancels a hold whose finger strays well outside its cell, and moves
     * a pointer's preview bubble to the key cell it is now over.
     */
    private fun handleMove(event: MotionEvent) {
        // Checks first whether any hold or bubble exists, so the common MOVE does no per-pointer
        // work.
        var hasHolds = false
        var hasBubble = false
        for ((_, p) in presses) {
            if (p.holdPending || p.armed) hasHolds = true
            if (p.bubbleCell != null) hasBubble = true
        }

        // Hold cancellation: moving past a held cell's bounds plus slop
        // cancels its hold. Only runs when a hold exists.
        if (hasHolds) {
            // Copied to a list because endPress removes entries from presses while this loops.
            for (p in presses.values.toList()) {
                if (!p.holdPending && !p.armed) continue
                val idx = event.findPointerIndex(p.pointerId)
                // Pointers missing from this event are skipped.
                if (idx < 0) continue
                val x = event.getX(idx)
                val y = event.getY(idx)
                val b = p.cell.rect
                if (x < b.left - touchSlop || x > b.right + touchSlop ||
                    y < b.top - touchSlop || y > b.bottom + touchSlop
                ) {
                    p.holdRunnable?.let { handler.removeCallbacks(it) }
                    // endPress marks the press finished without committing, so a hold-bound key
                    // dragged past its slop sends nothing at all on lift: neither the base action
                    // nor the hold action.
                    endPress(p)
                    invalidate()
                }
            }
        }

        // A MOVE onto another key cell moves that pointer's preview bubble
        // there. Only runs when a bubble is showing.
        if (hasBubble) {
            for (p in presses.values) {
                val watched = p.bubbleCell ?: continue
                val idx = event.findPointerIndex(p.pointerId)
                if (idx < 0) continue
                val over = cellAt(event.getX(idx), event.getY(idx))
                // The bubble only moves onto key cells; over a modifier, the toggle or empty space
                // it stays where it was. Moving it never changes what is sent, since commitPress
                // always uses p.cell.
                val nextBubbleCell = if (over != null && over.kind == KIND_KEY && over.key != null) over else watched
                if (nextBubbleCell !== watched) {
                    // Invalidates both the old and the new bubble rect, because each lies above
                    // its own cell and outside that cell's bounds.
                    invalidateBubbleRect(p)
                    p.bubbleCell = nextBubbleCell
                    invalidateBubbleRect(p)
                }
            }
        }
    }

  /** Commit (or cancel) one pointer's press on its lift. */
  private fun finishPress(event: MotionEvent, pointerId: Int, commit: Boolean) {
    val p = presses[pointerId] ?: return
    // Resolve against the pointer's own position, not actionIndex: on a
    // two-finger roll the lifting finger need not be at actionIndex.
    val idx = event.findPointerIndex(pointerId)
    // If the pointer is missing from the event, the down position stands in for the lift position.
    commitPress(p, commit, if (idx >= 0) event.getX(idx) else p.downX, if (idx >= 0) event.getY(idx) else p.downY)
  }

  /** Resolve every remaining pointer (used on the last ACTION_UP and on cancel). */
  private fun finishAll(event: MotionEvent, commit: Boolean) {
    // Copied because commitPress removes entries from presses.
    for (p in presses.values.toList()) {
      val idx = event.findPointerIndex(p.pointerId)
      commitPress(p, commit, if (idx >= 0) event.getX(idx) else p.downX, if (idx >= 0) event.getY(idx) else p.downY)
    }
  }

  /** Tear down this press's timers and act on the lift. An armed hold fires
   * its resolved action; a modifier taps the keyboard state; the toggle
   * expands or collapses. */
  private fun commitPress(p: Press, commit: Boolean, upX: Float, upY: Float) {
    // finished makes this run at most once per press. Presses already torn down by endPress
    // (clipboard, page toggle, or a hold cancelled by a move) are skipped here.
    if (p.finished) return
    p.finished = true
    p.holdRunnable?.let { handler.removeCallbacks(it) }
    p.repeatRunnable?.let { handler.removeCallbacks(it) }
    presses.remove(p.pointerId)
    pressedCells.remove(p.cell)
    invalidateBubbleRect(p)
    p.bubbleCell = null
    animateScale(p.cell, pressed = false)
    // Recomputed from the presses that remain after this one is removed.
    hasHoldPress = presses.values.any { it.holdPending || it.armed }
    invalidate()
    // On cancel nothing more is sent. Keys that dispatched on touch-down, and any repeats, have
    // already gone out.
    if (!commit) {
      KeyboardLatencyProbe.onNoDispatch()
      return
    }
    when (p.cell.kind) {
      KIND_MODIFIER -> if (within(p.cell, upX, upY)) {
          haptics?.commit()
          keyboardState?.tap(p.cell.slot!!.key)
      }
      KIND_TOGGLE -> if (within(p.cell, upX, upY)) {
          haptics?.commit()
          onToggleExpanded?.invoke()
      }
      KIND_KEY -> {
        val km = p.cell.key!!
        // Armed means the 350 ms hold timer fired: only the hold action is sent. A hold-bound key
        // released before that sends its base action instead.
        if (p.armed) {
            // An armed hold sends its hold action on release.
            val hold = p.hold
            if (hold != null) dispatcher?.press(hold.action)
            KeyboardLatencyProbe.onFirstDispatch()
        } else {
            // A quick tap on a hold-bound key still fires its base action.
            if (p.hold != null) {
                dispatcher?.press(km.action)
                KeyboardLatencyProbe.onFirstDispatch()
            }
                // Otherwise the action already fired on touch-down/repeat; nothing to send.
        }
      }
    }
  }

  /**
   * The same teardown as commitPress, but with no invalidate and no action. A press ended here is
   * finished, so commitPress will skip it.
   */
  private fun endPress(p: Press) {
    p.finished = true
    p.holdRunnable?.let { handler.removeCallbacks(it) }
    p.repeatRunnable?.let { handler.removeCallbacks(it) }
    presses.remove(p.pointerId)
    pressedCells.remove(p.cell)
    invalidateBubbleRect(p)
    p.bubbleCell = null
    animateScale(p.cell, pressed = false)
    hasHoldPress = presses.values.any { it.holdPending || it.armed }
  }

  /** Within a slop-expanded slice of the pressed cell (a slightly off-target
   * lift still counts as the tap). */
  private fun within(target: Cell, x: Float, y: Float): Boolean {
    val r = target.rect
    return x >= r.left - touchSlop && x <= r.right + touchSlop &&
      y >= r.top - touchSlop && y <= r.bottom + touchSlop
  }

  private fun soundKindOf(cell: Cell): SoundKind = when {
    cell.isEnter -> SoundKind.ENTER
    cell.isSpace -> SoundKind.SPACE
        else -> if ((cell.key?.action as? KeyAction.Code)?.keyCode == KeyEvent.KEYCODE_DEL)
            SoundKind.DELETE else SoundKind.LETTER
    }

    /** Text keys and key codes marked repeatable auto-repeat while held. */
    private fun repeatable(km: KeyboardKey): Boolean {
        val code = km.action as? KeyAction.Code
        return (code != null && code.repeatable) || km.action is KeyAction.Text
    }

    // ── Draw ──────────────────────────────────────────────────────────────────

    override fun onDraw(canvas: Canvas) {
        // The arrow panel's backdrop: a translucent fill plus a border.
        if (arrowPanel.width() > 0f) {
            panelPaint.color = palette.keyAlt
            // 0.45 × 255 ≈ 114.
            panelPaint.alpha = 114 /* 0.45 */
            val r = dp(10f, resources.displayMetrics.density)
            canvas.drawRoundRect(arrowPanel, r, r, panelPaint)
            borderPaint.color = palette.divider
            borderPaint.strokeWidth = resources.displayMetrics.density
            canvas.drawRoundRect(arrowPanel, r, r, borderPaint)
        }
        for (cell in cells) drawCell(canvas, cell)
        for (p in presses.values) {
          val watchedCell = p.bubbleCell ?: continue
            // An armed press shows the hold popup instead of its press bubble.
            if (p.armed) continue
            drawPressBubble(canvas, watchedCell)
        }
        // The hold popup floats above the cell it belongs to, on top of
        // everything else.
        val armed = presses.values.firstOrNull { it.armed }
        if (armed != null) armed.hold?.let { drawBubble(canvas, armed.cell, it.popupTitle) }
    }

  /**
   * Paint one cell centered on its rect, scaled by the press animation. Cells
   * still animating request a redraw of just their own bounds.
   */
  private fun drawCell(canvas: Canvas, cell: Cell) {
    val density = resources.displayMetrics.density
    val pressed = cell in pressedCells
    val radius = palette.radiusPx

    // Resolve each cell to (fill, stroke?, label, isModifier, bold) up front so
    // the background, active-dot, and label all share one source of truth.
    var fill: Int
    var stroke: Int
    var label: String? = null
    var labelSize = 14f
    var labelColor = palette.textPrimary
    var bold = false
    var isEnter = false
    var isToggle = false
    var isClipboard = false
    when (cell.kind) {
      KIND_KEY -> {
        val km = cell.key!!
        fill = when {
          pressed -> palette.keyPressed
          cell.isEnter -> palette.accent
          cell.alt -> palette.keyAlt
          else -> palette.key
        }
        if (cell.isEnter) {
          isEnter = true
          stroke = 0
        } else {
          // The ?123 page key shows the user's configured alt-toggle label.
          label = if (isPageToggle(km) && km.label == DEFAULT_ALT_TOGGLE) {
              // The ?123 toggle shows the user's alt-page label.
              KeyboardSettings.current.altToggleLabel
          } else km.label
          when {
            isClipboardKey(km) -> {
              isClipboard = true
              label = null
              stroke = palette.divider
              labelSize = 16f
            }
            cell.bordered -> {
              stroke = palette.divider
              labelSize = 14f
            }
            else -> {
              stroke = 0
              // Single-character keys use large plain text; longer labels are smaller and bold.
              labelSize = if (km.label.length == 1) 20f else 13f
              bold = km.label.length > 1
            }
          }
        }
      }
      KIND_MODIFIER -> {
          val slot = cell.slot!!
          val st = modifierStates[slot.key] ?: ModifierState.OFF
          fill = when (st) {
              ModifierState.OFF -> palette.keyAlt
              ModifierState.ONE_SHOT -> palette.keyActive
              ModifierState.LOCKED -> palette.accent
          }
        // A one-shot modifier gets an accent outline.
        stroke = if (st == ModifierState.ONE_SHOT) palette.accentDeep else palette.divider
        label = slot.label
          labelSize = if (slot.label.length == 1) 20f else 14f
        bold = st != ModifierState.OFF
        labelColor = when (st) {
          ModifierState.OFF -> palette.textPrimary
          ModifierState.ONE_SHOT -> palette.accentBright
          ModifierState.LOCKED -> palette.enterGlyph
        }
      }
      else -> { // KIND_TOGGLE
        fill = palette.keyActive
        stroke = if (expanded) palette.accentDeep else palette.divider
        isToggle = true
      }
    }

    val cx = cell.rect.centerX()
    val cy = cell.rect.centerY()

    // Press-pop scale about the cell center.
    val anim = cellAnims[cell]
    // The scale advances while drawing. Quadratic ease-out at the halfway point gives 0.75 of the
    // way, so a press is at 1.0225 after 35 ms.
    val s = if (anim != null) {
      if (anim.value == anim.to) {
        // Finished: a pressed cell stays at its target; a released one drops
        // its animation entry.
        if (anim.to != 1f) anim.to else {
          // A released cell that has settled at 1 drops its entry; a pressed cell keeps its entry
          // at 1.03.
          cellAnims.remove(cell)
          1f
        }
      } else {
      val raw = ((SystemClock.elapsedRealtime() - anim.startedAt).toFloat() / anim.duration)
        .coerceIn(0f, 1f)
      val eased = 1f - (1f - raw) * (1f - raw) // quadratic ease-out
        anim.value = if (raw >= 1f) anim.to else anim.from + (anim.to - anim.from) * eased
      anim.value
      }
    } else 1f
    canvas.save()
    canvas.translate(cx, cy)
    canvas.scale(s, s)
    canvas.translate(-cx, -cy)

    fillPaint.color = fill
    canvas.drawRoundRect(cell.rect, radius, radius, fillPaint)
    if (stroke != 0) {
      borderPaint.color = stroke
      borderPaint.strokeWidth = density
      canvas.drawRoundRect(cell.rect, radius, radius, borderPaint)
    }
    if (label != null) {
      // scaledDensity makes labels follow the user's font-size setting.
      labelPaint.textSize = labelSize * resources.displayMetrics.scaledDensity
      labelPaint.typeface =
        if (bold) Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD) else Typeface.SANS_SERIF
        if (cell.kind == KIND_MODIFIER) {
            labelPaint.color = labelColor
        } else {
            labelPaint.color = palette.textPrimary
        }
      labelPaint.getTextBounds(label, 0, label.length, bounds)
      // Subtracting exactCenterY of the measured bounds centers the glyph vertically on cy, not
      // its baseline.
      canvas.drawText(label, cx, cy - bounds.exactCenterY(), labelPaint)
      if (cell.kind == KIND_MODIFIER) {
            val slot = cell.slot!!
            val st = modifierStates[slot.key] ?: ModifierState.OFF
            if (st == ModifierState.LOCKED) {
                dotPaint.color = labelColor
                val dotR = dp(2.5f, density)
                canvas.drawCircle(cell.rect.right - dp(4f, density) - dotR, cell.rect.top + dp(4f, density) + dotR, dotR, dotPaint)
            }
      }
      // Hold badge: a top-right dot meaning "this key has a hold action",
      // brighter when the user overrode it.
      if (cell.holdBadge != 0) {
        dotPaint.color = if (cell.holdBadge == 2) palette.accentBright else palette.textDim
        dotPaint.alpha = if (cell.holdBadge == 2) 230 else 150
        val dotR = dp(1.8f, density)
        canvas.drawCircle(cell.rect.right - dp(5f, density), cell.rect.top + dp(5f, density), dotR, dotPaint)
        dotPaint.alpha = 255
      }
    } else if (isEnter) {
      drawEnterGlyph(canvas, cell)
    } else if (isToggle) {
      drawToggleGlyph(canvas, cell)
    } else if (isClipboard) {
      drawClipboardGlyph(canvas, cell)
    }
    canvas.restore()

    // Keeps requesting frames until the scale settles. The 4dp pad covers the 3% growth: a 140dp
    // space bar grows about 2.1dp per side.
    if (anim != null && anim.value != anim.to) {
      // Ask only for the cell's bounds (plus the scale overflow), not the whole
      // deck, so the next frame repaints just this key.
      val pad = dp(4f, density)
      invalidate(
        (cell.rect.left - pad).toInt(),
        (cell.rect.top - pad).toInt(),
        (cell.rect.right + pad + 1).toInt(),
        (cell.rect.bottom + pad + 1).toInt(),
      )
    }
  }

  /** The ↵ return glyph, drawn with lines rather than a font glyph. */
  private fun drawEnterGlyph(canvas: Canvas, cell: Cell) {
    val d = resources.displayMetrics.density
    glyphPaint.color = palette.enterGlyph
    glyphPaint.strokeWidth = 2.2f * d
    val l = cell.rect.centerX() - 10f * d
    val r = cell.rect.centerX() + 10f * d
    val t = cell.rect.centerY() + 2f * d
    // The arrow's tip sits 3.2dp right of l, and the arrowhead arms reach 1.8 × 3.2dp beyond l.
    val tipX = l + 3.2f * d
    val head = l + 1.8f * 3.2f * d
    canvas.drawLine(r, t - 7f * d, r, t, glyphPaint) // the right-hand stroke
    canvas.drawLine(r, t, tipX, t, glyphPaint)          // the horizontal stroke
    canvas.drawLine(tipX, t, head, t - 3.2f * d, glyphPaint) // arrowhead
    canvas.drawLine(tipX, t, head, t + 3.2f * d, glyphPaint)
  }

  /**
   * The clipboard glyph, drawn with primitives: a page with a clip on top and
   * two text lines.
   */
  private fun drawClipboardGlyph(canvas: Canvas, cell: Cell) {
      val d = resources.displayMetrics.density
      val ink = palette.textPrimary
      glyphPaint.color = ink
      glyphPaint.strokeWidth = 1.7f * d

      val pageW = 15f * d; val pageH = 19f * d
      val pageL = cell.rect.centerX() - pageW / 2f
      val pageT = cell.rect.centerY() - pageH / 2f + 1f * d
      val pageR = pageL + pageW
      val pageRadius = 3f * d
      canvas.drawRoundRect(pageL, pageT, pageR, pageT + pageH, pageRadius, pageRadius, glyphPaint)

      // The clip is filled with the key color before stroking, which hides the page outline behind
      // it.
      fillPaint.color = palette.keyAlt
      val clipL = cell.rect.centerX() - 3.6f * d
      val clipT = pageT - 2.2f * d
      val clipR = clipL + 7.2f * d
      val clipB = pageT + 2.6f * d
      val clipRadius = 1.8f * d
      canvas.drawRoundRect(clipL, clipT, clipR, clipB, clipRadius, clipRadius, fillPaint)
      canvas.drawRoundRect(clipL, clipT, clipR, clipB, clipRadius, clipRadius, glyphPaint)

      val lineL = pageL + 3.6f * d
      canvas.drawLine(lineL, pageT + 8f * d, pageR - 3.6f * d, pageT + 8f * d, glyphPaint)
      canvas.drawLine(lineL, pageT + 12f * d, pageR - 6f * d, pageT + 12f * d, glyphPaint)
  }

  private fun drawToggleGlyph(canvas: Canvas, cell: Cell) {
      val d = resources.displayMetrics.density
      glyphPaint.color = palette.accentBright
      glyphPaint.strokeWidth = 1.8f * d

    // Keyboard outline.
      val iconW = 22f * d; val iconH = 15f * d
      val l = cell.rect.centerX() - iconW / 2f
      val t = cell.rect.centerY() - iconH / 2f
      val radius = 3f * d
      canvas.drawRoundRect(l, t, l + iconW, t + iconH, radius, radius, glyphPaint)

      dotPaint.color = palette.accentBright
      val dot = 0.9f * d
      val top = t + 4f * d
      val mid = t + 7.5f * d
      for (i in 0 until 5) {
          canvas.drawCircle(l + 4f * d + i * 3.5f * d, top, dot, dotPaint)
          canvas.drawCircle(l + 4f * d + i * 3.5f * d, mid, dot, dotPaint)
      }
      val spaceLeft = l + 6f * d; val spaceRight = l + iconW - 6f * d
      val spaceTop = t + 10f * d; val spaceBottom = t + 12f * d
      val spaceRadius = 1f * d
      canvas.drawRoundRect(spaceLeft, spaceTop, spaceRight, spaceBottom, spaceRadius, spaceRadius, dotPaint)
  }

  // ── Bubbles ───────────────────────────────────────────────────────────────

  private fun invalidateOverflow() {
    rootView?.invalidate()
  }

  /**
   * Turns off child and padding clipping in every ancestor ViewGroup, once on attach, so press and
   * hold bubbles drawn above this view's top edge (negative y) stay visible instead of being cut
   * off at the view bounds.
   */
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    var p: ViewParent? = parent
    while (p is ViewGroup) {
      p.clipChildren = false
      p.clipToPadding = false
      p = p.parent
    }
  }

    private fun drawPressBubble(canvas: Canvas, cell: Cell) {
        val d = resources.displayMetrics.density
        val l = pressBubbleLayout(cell)
        val km = cell.key!!
        val glyph = km.label

        fillPaint.color = palette.keyPressed
        canvas.drawRoundRect(l, dp(10f, d), dp(10f, d), fillPaint)
        borderPaint.color = palette.divider
        borderPaint.strokeWidth = d
        canvas.drawRoundRect(l, dp(10f, d), dp(10f, d), borderPaint)
        // Relies on pressBubbleLayout(cell) just above having set bubbleTextPaint's size and
        // typeface and filled bounds for this glyph; measuring any other text in between would
        // misplace the label vertically.
        canvas.drawText(
            glyph, l.centerX(), l.centerY() - bounds.exactCenterY(), bubbleTextPaint,
        )
    }

    /** The press-bubble rect for a cell, raised above the cell and kept within
     * the side padding. Shared by paint and invalidation so they can never
     * disagree about where the bubble lives. */
    private fun pressBubbleLayout(cell: Cell): RectF {
        val d = resources.displayMetrics.density
        val sd = resources.displayMetrics.scaledDensity
        val km = cell.key!!
        val glyph = km.label
        val singleCharacter = glyph.length == 1
        bubbleTextPaint.textSize = (if (singleCharacter) 24f else 14f) * sd
        bubbleTextPaint.typeface = Typeface.create(
            Typeface.SANS_SERIF,
            if (singleCharacter) Typeface.BOLD else Typeface.NORMAL,
        )
        bubbleTextPaint.color = palette.textPrimary
        bubbleTextPaint.getTextBounds(glyph, 0, glyph.length, bounds)
        val hitWidth = if (cell.isSpace) {
            // The space bar's bubble width is based on at most 96dp of its width, so it stays at
            // most about 107.5dp unless the label needs more.
            cell.rect.width().coerceAtMost(96f * d)
        } else {
            cell.rect.width()
        }
        // The bubble is 12% wider and 34% taller than the cell, and at least the glyph plus 24dp
        // by 20dp. A 44dp-tall key gives a bubble about 59dp tall.
        val w = maxOf(hitWidth * 1.12f, bounds.width() + 24f * d)
        val h = maxOf(cell.rect.height() * 1.34f, bounds.height() + 20f * d)
        val left = (cell.rect.centerX() - w / 2f).coerceIn(padH, width - padH - w)
        val top = bubbleTop(cell, h, dp(7f, d))
        bubbleScratch.set(left, top, left + w, top + h)
        return bubbleScratch
    }

    /** Top of a bubble of [height] that floats [gap] above the cell. */
    private fun bubbleTop(cell: Cell, height: Float, gap: Float): Float {
        // For accessory-row cells this is negative, placing the bubble above the view.
        return cell.rect.top - gap - height
    }

    /** Invalidate the bubble's on-screen bounds (above the cell) so a bubble
     * that floats above the keyboard actually repaints — the cell's own rect
     * would leave stale pixels. */
    private fun invalidateBubbleRect(p: Press) {
        val watched = p.bubbleCell ?: return
        val r = pressBubbleLayout(watched)
        // The bubble floats above the view's top edge; invalidate the root
        // view so that part repaints too.
        if (r.top < 0f) invalidateOverflow()
        val d = resources.displayMetrics.density
        val pad = d * 4f
        invalidate(
            (r.left - pad).toInt(), (r.top - pad).toInt(),
            (r.right + pad + 1).toInt(), (r.bottom + pad + 1).toInt(),
        )
    }

  /** The long-press popup: an accent-outlined rounded rect centered above
   * [cell], holding [fullText] (ellipsized when it does not fit). */
  private fun drawBubble(canvas: Canvas, cell: Cell, fullText: String) {
    val d = resources.displayMetrics.density
    bubbleTextPaint.textSize = 15f * resources.displayMetrics.scaledDensity
    bubbleTextPaint.typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
    bubbleTextPaint.color = palette.accentBright

    // These locals shadow the padH and padV fields. maxW leaves 56dp, four times 14dp, out of the
    // view width.
    val padH = 14f * d
    val padV = 8f * d
    val maxW = width - 2 * padH - 2 * padH
    var text = fullText
    val take = bubbleTextPaint.breakText(fullText, true, maxW, null)
    // On overflow, keeps one character less than fits (at least one) and adds an ellipsis. If 20
    // characters fit, 19 are kept plus "…".
    if (take < fullText.length) text = fullText.take((take - 1).coerceAtLeast(1)) + "…"
    bubbleTextPaint.getTextBounds(text, 0, text.length, bounds)

    val w = bounds.width() + 2 * padH
    val h = bounds.height() + 2 * padV
    val cx = cell.rect.centerX()
    // The upper bound is clamped so it never falls below the lower one when the bubble is wider
    // than the view.
    val l = (cx - w / 2f).coerceIn(padH, (width - padH - w).coerceAtLeast(padH))
    val t = bubbleTop(cell, h, dp(12f, d))
    val r = dp(8f, d)

    fillPaint.color = palette.keyPressed
    canvas.drawRoundRect(l, t, l + w, t + h, r, r, fillPaint)
    borderPaint.color = palette.accentDeep
    borderPaint.strokeWidth = d
    canvas.drawRoundRect(l, t, l + w, t + h, r, r, borderPaint)

    canvas.drawText(text, l + w / 2f, t + h / 2f - bounds.exactCenterY(), bubbleTextPaint)
  }

    // ── Accessibility ─────────────────────────────────────────────────────────

    override fun dispatchHoverEvent(event: MotionEvent): Boolean =
        deckA11y.dispatchHoverEvent(event) || super.dispatchHoverEvent(event)

    private inner class DeckAccessibility : ExploreByTouchHelper(this@TerminalKeyboardView) {
    override fun getVisibleVirtualViews(virtualViewIds: MutableList<Int>?) {
        // Virtual view ids are indices into cells, so every rebuild must call invalidateRoot.
        for (i in cells.indices) virtualViewIds?.add(i)
    }

    override fun getVirtualViewAt(x: Float, y: Float): Int {
        for (i in cells.indices) {
            // Exact rects only, with no snapping and no space guard, unlike cellAt.
            if (cells[i].rect.contains(x, y)) return i
        }
        return HOST_ID
    }

    override fun onPopulateNodeForVirtualView(virtualViewId: Int, node: AccessibilityNodeInfoCompat) {
          val cell = cells.getOrNull(virtualViewId)
          // An id that is out of range gets an empty description.
          node.contentDescription = cell?.a11yLabel() ?: ""
        node.className = Button::class.java.name
        node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK)
          cell?.let {
        val r = it.rect
        @Suppress("DEPRECATION")
            node.setBoundsInParent(Rect(r.left.toInt(), r.top.toInt(), r.right.toInt(), r.bottom.toInt()))
      }
    }

    override fun onPerformActionForVirtualView(
      virtualViewId: Int,
      action: Int,
      arguments: Bundle?,
    ): Boolean {
      if (action != AccessibilityNodeInfoCompat.ACTION_CLICK) return false
        // An out-of-range id still reports the click as handled.
        val cell = cells.getOrNull(virtualViewId) ?: return true
      quickActivate(cell)
      return true
    }
  }

  override fun performClick(): Boolean {
    super.performClick()
    return true
  }

  private fun Cell.a11yLabel(): String = when (kind) {
      // The ⇧ label is read aloud as "Shift".
      KIND_MODIFIER -> if (slot!!.label == "\u21E7") "Shift" else slot!!.label
    KIND_TOGGLE -> if (expanded) "Hide keyboard" else "Show keyboard"
    else -> {
      val km = key!!
        when {
            km.label == "space" -> "Space"
            isClipboardKey(km) -> "Clipboard"
            isPageToggle(km) && km.label == DEFAULT_ALT_TOGGLE ->
                KeyboardSettings.current.altToggleLabel
            else -> km.label
        }
    }
  }

  private fun quickActivate(cell: Cell) {
      when (cell.kind) {
          KIND_MODIFIER -> {
              haptics?.commit()
                  keyboardState?.tap(cell.slot!!.key)
          }
          KIND_TOGGLE -> {
              haptics?.commit()
              onToggleExpanded?.invoke()
          }
          else -> {
              val km = cell.key!!
              when {
                  isClipboardKey(km) -> {
                      haptics?.commit()
                      onOpenClipboard?.invoke()
                  }
                  isPageToggle(km) -> {
                      haptics?.commit()
                      page = if (page == KeyboardPage.ALPHA) KeyboardPage.SYMBOL else KeyboardPage.ALPHA
                      requestLayout()
                      rebuildGeometry()
                      invalidate()
                  }
                  // Activation through accessibility never sends a long-press action; keys with
                  // one send their primary action, the same as the branch below.
                  km.longPress != null -> {
                      // Accessibility activation of a key with a long-press
                      // sends its primary action.
                      haptics?.press()
                          dispatcher?.press(km.action)
                      KeyboardLatencyProbe.onFirstDispatch()
                  }
                  else -> {
                      haptics?.press()
                      dispatcher?.press(km.action)
                      KeyboardLatencyProbe.onFirstDispatch()
                  }
              }
          }
      }
      // The page toggle and expansion change the cells, so the virtual view tree is rebuilt.
      deckA11y.invalidateRoot()
  }

  private fun dp(value: Float, density: Float) = value * density

  /**
   * Cell.kind takes one of these three values.
   */
  private companion object CellKinds {
    const val KIND_KEY = 0
    const val KIND_MODIFIER = 1
    const val KIND_TOGGLE = 2

    /** The ⇧ modifier slot used for the body-row shift key. */
    val BODY_SHIFT = ModifierSlot(ModifierKey.SHIFT, "\u21E7")
  }

  private fun isTablet(): Boolean = resources.configuration.screenWidthDp >= 600

  /** Short screens (such as a phone in landscape) get shorter rows and the
   * compact layouts. */
  private fun isCompactHeight(): Boolean = resources.configuration.screenHeightDp < 480

  private fun accessoryHeightDp(tablet: Boolean, compactHeight: Boolean) =
      when {
          tablet && compactHeight -> 34f
          compactHeight -> 33f
          tablet -> 42f
          else -> 40f
      }

  private fun bodyRowHeightDp(compactHeight: Boolean) = if (compactHeight) 36f else 44f

  private class CellAnim {
    var value = 1f
    var from = 1f
    var to = 1f
    var startedAt = 0L
    /**
     * Defaults to 1 ms so the elapsed/duration division is never by zero.
     */
    var duration = 1L
  }

  /** All live state for one pointer's press of one cell. */
  private class Press(
    val cell: Cell,
    val pointerId: Int,
    val downX: Float,
    val downY: Float,
  ) {
    var repeatCount = 0
    var finished = false
    var holdPending = false
    var armed = false
    var holdRunnable: Runnable? = null
    var repeatRunnable: Runnable? = null
    var hold: ResolvedHold? = null

    /** Which key cell currently wears the drawn preview bubble. Null = no
     * bubble (modifier or toggle press, or the press has ended). */
    var bubbleCell: Cell? = null
    val bubbleRect = RectF()
  }
}
