/*
 * Builds the ongoing hub notification from an Input that is assembled fresh on each call, with no
 * state kept between builds. The title and text come from jobsText when it is present, then from
 * the desktop strings when there are no rows, and otherwise from SessionHubModel. The collapsed
 * view shows up to four tinted chips and the expanded view up to six rows. Each chip or row opens
 * its own session, while any overflow entry and the notification body open the app. On a secure
 * lock screen a reduced public version that carries only SessionHubModel.publicTitle can stand in.
 */
package app.zendanix.notifications

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.widget.RemoteViews

import app.zendanix.MainActivity
import app.zendanix.R

/**
 * Builds the ongoing hub notification: a collapsed view with session chips and an
 * expanded view with one row per session, each opening its session when tapped.
 */
internal object HubNotificationBuilder {
    /**
     * These caps bound how many sessions get their own view; the rest are summed into one overflow
     * entry that opens the app.
     */
    private const val MAX_CHIPS = 4
    private const val MAX_ROWS = 6

    /**
     * Each session tap uses its own request code, because PendingIntent identity ignores extras
     * and FLAG_UPDATE_CURRENT would otherwise overwrite one session's extras with another's. For
     * example, session 1,234,567 maps to 50,000 + 234,567 = 284,567.
     */
    const val TAP_REQUEST_BASE = 50_000
    /**
     * Tint applied to both the full notification and its public version.
     */
    private const val ACCENT = 0xFF2FB36D.toInt()

    /**
     * Colour of the status dot for each phase, used by dotted for both chips and rows; the when is
     * exhaustive, so every new Phase needs an entry here.
     */
    internal fun dotColor(phase: SessionHubModel.Phase): Int = when (phase) {
        SessionHubModel.Phase.NEEDS_PERMISSION -> android.graphics.Color.parseColor("#E5484D")
        SessionHubModel.Phase.NEEDS_INPUT -> android.graphics.Color.parseColor("#F5A623")
        SessionHubModel.Phase.TURN_DONE -> android.graphics.Color.parseColor("#30A46C")
        SessionHubModel.Phase.AGENT_RUNNING -> android.graphics.Color.parseColor("#3E8EF7")
        SessionHubModel.Phase.AGENT_UNKNOWN -> android.graphics.Color.parseColor("#9AA0A6")
        SessionHubModel.Phase.SHELL -> android.graphics.Color.parseColor("#6FCF97")
        SessionHubModel.Phase.ENDED -> android.graphics.Color.parseColor("#6B7280")
    }

    /**
     * When jobsText is non-null its pair supplies the title and the text. A null stopJobsIntent
     * omits the stop action, and lockScreenDetails picks public or private visibility.
     */
    data class Input(
        val rows: List<SessionHubModel.Row>,
        val desktop: Boolean,
        val jobsText: Pair<String, String>?,
        val stopJobsIntent: PendingIntent?,
        val deleteIntent: PendingIntent,
        val lockScreenDetails: Boolean,
    )

    fun build(
        context: Context,
        channelId: String,
        input: Input,
    ): Notification {
        /**
         * Precedence is jobsText first, then the desktop title when there are no rows on desktop,
         * then the model's title for whatever rows there are, even if the list is empty.
         */
        val title = input.jobsText?.first
            ?: if (input.rows.isEmpty() && input.desktop) {
                context.getString(R.string.fgs_notification_desktop_title)
            } else {
                SessionHubModel.title(input.rows)
            }
        val text = input.jobsText?.second
            ?: if (input.rows.isEmpty() && input.desktop) {
                context.getString(R.string.fgs_notification_desktop)
            } else {
                SessionHubModel.subtitle(input.rows)
            }

        val collapsed = RemoteViews(context.packageName, R.layout.notification_hub_collapsed).apply {
            setTextViewText(R.id.hub_title, title)
            // Chips follow the order of input.rows, so the first four rows win.
            input.rows.take(MAX_CHIPS).forEach { row ->
                val chip = RemoteViews(context.packageName, R.layout.notification_hub_chip)
                chip.setTextViewText(R.id.hub_chip, dotted(row.phase, chipText(row)))
                // Tapping a chip opens the session it names.
                chip.setOnClickPendingIntent(R.id.hub_chip, tapSession(context, row.sessionId))
                addView(R.id.hub_chips, chip)
            }
            // With 7 rows, overflow is 3 and a "+3" chip is added. With 3 rows it is −1 and no
            // extra chip appears.
            val overflow = input.rows.size - MAX_CHIPS
            if (overflow > 0) {
                val more = RemoteViews(context.packageName, R.layout.notification_hub_chip).apply {
                    setTextViewText(R.id.hub_chip, "+$overflow")
                }
                more.setOnClickPendingIntent(R.id.hub_chip, tapApp(context))
                addView(R.id.hub_chips, more)
            }
        }

        val expanded = RemoteViews(context.packageName, R.layout.notification_hub_expanded).apply {
            setTextViewText(R.id.hub_title, title)
            input.rows.take(MAX_ROWS).forEach { row ->
                val line = RemoteViews(context.packageName, R.layout.notification_hub_row)
                // dotted gives "● " with only the first character tinted. subSequence(0, 1) keeps
                // that tinted dot, because a SpannableStringBuilder subsequence carries its spans.
                line.setTextViewText(R.id.hub_row_dot, dotted(row.phase, "").subSequence(0, 1))
                line.setTextViewText(R.id.hub_row_label, row.label)
                line.setTextViewText(R.id.hub_row_line, rowLine(row))
                line.setOnClickPendingIntent(R.id.hub_row, tapSession(context, row.sessionId))
                addView(R.id.hub_rows, line)
            }
            // With 10 rows, six are shown plus a "+4 more" row that opens the app.
            val overflow = input.rows.size - MAX_ROWS
            if (overflow > 0) {
                val more = RemoteViews(context.packageName, R.layout.notification_hub_row).apply {
                    setTextViewText(R.id.hub_row_dot, " ")
                    setTextViewText(R.id.hub_row_label, "+$overflow more")
                    setTextViewText(R.id.hub_row_line, "Open ZendaNix to see all")
                }
                more.setOnClickPendingIntent(R.id.hub_row, tapApp(context))
                addView(R.id.hub_rows, more)
            }
        }

        /**
         * Ongoing and alert-once, so rebuilding for each update does not re-sound. Local-only
         * keeps it off bridged devices, and private visibility swaps in the public version on a
         * secure lock screen.
         */
        val builder = Notification.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_stat_zendanix)
            .setColor(ACCENT)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.DecoratedCustomViewStyle())
            .setCustomContentView(collapsed)
            .setCustomBigContentView(expanded)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setContentIntent(tapApp(context))
            .setDeleteIntent(input.deleteIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setLocalOnly(true)
            .setVisibility(
                if (input.lockScreenDetails) Notification.VISIBILITY_PUBLIC else Notification.VISIBILITY_PRIVATE,
            )
            .setPublicVersion(
                Notification.Builder(context, channelId)
                    .setSmallIcon(R.drawable.ic_stat_zendanix)
                    .setColor(ACCENT)
                    .setContentTitle(SessionHubModel.publicTitle(input.rows))
                    .build(),
            )
        /**
         * On API 31 and later this shows the foreground-service notification at once instead of
         * letting the system defer it.
         */
        if (Build.VERSION.SDK_INT >= 31) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
        }
        /**
         * The stop action appears only while a stop intent is supplied.
         */
        input.stopJobsIntent?.let { action ->
            builder.addAction(
                Notification.Action.Builder(
                    null,
                    context.getString(R.string.fgs_notification_stop_jobs),
                    action,
                ).build(),
            )
        }
        return builder.build()
    }

    /**
     * Prefers agentName over label and adds a short phase word only for phases that need the user,
     * giving for example "name · input".
     */
    private fun chipText(row: SessionHubModel.Row): String {
        val name = row.agentName ?: row.label
        return if (row.phase.needsUser) "$name · ${shortWord(row.phase)}" else name
    }

    private fun shortWord(phase: SessionHubModel.Phase): String = when (phase) {
        SessionHubModel.Phase.NEEDS_PERMISSION -> "permission"
        SessionHubModel.Phase.NEEDS_INPUT -> "input"
        SessionHubModel.Phase.TURN_DONE -> "done"
        else -> ""
    }

    /**
     * The detail is appended only when it exists and the phase needs the user; otherwise the plain
     * line is shown.
     */
    private fun rowLine(row: SessionHubModel.Row): String {
        val base = row.line
        val detail = row.detail
        return if (detail != null && row.phase.needsUser) "$base — $detail" else base
    }

    /** Prefixes [text] with a dot tinted for [phase]. */
    private fun dotted(phase: SessionHubModel.Phase, text: String): SpannableStringBuilder {
        val out = SpannableStringBuilder("● $text")
        out.setSpan(ForegroundColorSpan(dotColor(phase)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return out
    }

    /**
     * Request code 0 with no extras, so every app-opening tap shares one PendingIntent.
     */
    private fun tapApp(context: Context): PendingIntent = PendingIntent.getActivity(
        context,
        0,
        Intent(context, MainActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /**
     * The extras carry the route and the session id so that the launched activity can open that
     * session.
     */
    private fun tapSession(context: Context, sessionId: Long): PendingIntent = PendingIntent.getActivity(
        context,
        TAP_REQUEST_BASE + (sessionId % 1_000_000).toInt(),
        Intent(context, MainActivity::class.java).apply {
            putExtra(NotificationRoute.EXTRA_ROUTE, "open_session")
            putExtra(NotificationRoute.EXTRA_SESSION_ID, sessionId)
        },
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
}
