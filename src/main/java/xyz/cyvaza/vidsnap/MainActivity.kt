/*
 * Builds the app's only screen. MainActivity holds the link text and quality as Compose state and
 * hands them to Home as values and callbacks. Links from the Download button and from ACTION_SEND
 * shares go through the same queue function, which sends Formats.extractUrls output to
 * DownloadService with the quality current at that moment. Home observes JobStore.jobs and
 * Ytdl.state: the first fills the job list and the second gates the Download button and the engine
 * notice. In the accounts sheet, sign-in starts LoginActivity and sign-out calls CookieJar, and
 * both bump a counter that makes Home re-read the signed-in platforms.
 */
package xyz.cyvaza.vidsnap

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The launcher: holds the link text and the chosen quality, queues the links of a pasted or shared
 * text on DownloadService, and opens finished files.
 */
class MainActivity : ComponentActivity() {
    /**
     * Backed by Compose state so that Home recomposes on every keystroke; as a plain property of
     * this instance it starts empty again whenever the activity is recreated.
     */
    private var linkText by mutableStateOf("")
    /**
     * Read by queue at the moment links are queued, so a share handled in onCreate always uses
     * this BEST default, while later queues use whatever chip is selected.
     */
    private var quality by mutableStateOf(Quality.BEST)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity gets the same intent again; its links were queued the first time.
        if (savedInstanceState == null) queueShared(intent)
        // Home receives only values and lambdas, so all mutable screen state except what Home
        // remembers itself lives in the two fields above.
        setContent {
            VidSnapTheme {
                // onDownload clears the field after queueing, which makes the text blank and
                // disables the button, so a second tap cannot queue the same links again.
                Home(
                    linkText = linkText,
                    onLinkChange = { linkText = it },
                    quality = quality,
                    onQualityChange = { quality = it },
                    onDownload = { queue(linkText); linkText = "" },
                    onOpen = ::open,
                )
            }
        }
    }

    /**
     * Handles shares that arrive at this existing instance rather than creating a new one; the new
     * intent is queued directly and is not stored as the activity's intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        queueShared(intent)
    }

    /**
     * Only ACTION_SEND is queued; a null intent or a normal launcher intent fails the comparison
     * and is ignored, and a missing EXTRA_TEXT reaches queue as null.
     */
    private fun queueShared(intent: Intent?) {
        if (intent?.action == Intent.ACTION_SEND) queue(intent.getStringExtra(Intent.EXTRA_TEXT))
    }

    /**
     * The nullable text goes straight to Formats.extractUrls, and whatever list it returns is
     * enqueued with the quality at call time.
     */
    private fun queue(text: String?) = DownloadService.enqueue(this, Formats.extractUrls(text), quality)

    /**
     * Jobs without a fileUri do nothing; otherwise the MIME type follows only job.quality.isAudio,
     * and the read-grant flag lets the viewing app read the content URI.
     */
    private fun open(job: DlJob) {
        val uri = job.fileUri ?: return
        startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse(uri), if (job.quality.isAudio) "audio/*" else "video/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }
}

// ─── Home ────────────────────────────────────────────────────────────────────

@Composable
fun Home(
    linkText: String,
    onLinkChange: (String) -> Unit,
    quality: Quality,
    onQualityChange: (Quality) -> Unit,
    onDownload: () -> Unit,
    onOpen: (DlJob) -> Unit,
) {
    // Used for the service cancel call, the login intent, sign-out and the app-name lookup in the
    // paste hint.
    val ctx = LocalContext.current
    // Recomposes on each JobStore emission; collectAsStateWithLifecycle stops collecting while the
    // screen is below STARTED and resumes with the latest value.
    val jobs by JobStore.jobs.collectAsStateWithLifecycle()
    // Drives both canDownload and the visibility of the engine notice below the composer.
    val runtime by Ytdl.state.collectAsStateWithLifecycle()
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // Controls the accounts bottom sheet; it is set by the header button and cleared only by the
    // sheet's dismiss request.
    var showAccounts by remember { mutableStateOf(false) }
    // Bump to force re-evaluation of signed-in platforms after the login
    // activity finishes.
    var accountsTick by remember { mutableIntStateOf(0) }
    // Keyed on accountsTick, so CookieJar.signedInPlatforms runs once per tick value rather than
    // on every recomposition; a cookie change made without bumping the tick stays unseen.
    val signedIn = remember(accountsTick) { CookieJar.signedInPlatforms() }

    // Any result from the login activity refreshes the badges.
    val loginLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { accountsTick++ }

    // The sheet is placed in this outer Box, beside the Scaffold and not inside it, and the
    // Scaffold's transparent container lets the backdrop show through.
    Box(
        Modifier
            .fillMaxSize()
            .background(Ink.backdrop)
    ) {
        // pad carries the Scaffold's inner padding, which must be applied first so the content
        // clears the system and snackbar areas.
        Scaffold(snackbarHost = { SnackbarHost(snack) }, containerColor = Color.Transparent) { pad ->
            Column(Modifier.padding(pad).fillMaxSize().padding(horizontal = 18.dp)) {

                // ── Header ────────────────────────────────────────────────
                Header(
                    signedInCount = signedIn.size,
                    onAccounts = { showAccounts = true },
                    onInfo = { scope.launch { showPasteHint(snack, ctx) } },
                )

                // ── Composer ──────────────────────────────────────────────
                Composer(
                    linkText = linkText,
                    onLinkChange = onLinkChange,
                    quality = quality,
                    onQualityChange = onQualityChange,
                    onDownload = onDownload,
                    canDownload = linkText.isNotBlank() && runtime != Ytdl.State.FAILED,
                )

                // ── Runtime notice (only while not ready) ─────────────────
                AnimatedVisibility(visible = runtime != Ytdl.State.READY) {
                    // Shown for every state other than READY, so it covers both the starting and
                    // the FAILED engine. Downloading stays enabled while the engine is starting
                    // and is disabled only on FAILED.
                    RuntimeStatus(runtime)
                }

                // Separates the composer and any engine notice from the queue label.
                Spacer(Modifier.height(20.dp))
                Text("QUEUE", style = sectionLabel)
                Spacer(Modifier.height(10.dp))

                // ── Job list ──────────────────────────────────────────────
                if (jobs.isEmpty()) {
                    EmptyState()
                } else {
                    LazyColumn(
                        contentPadding = PaddingValues(bottom = 28.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Keying by id keeps each card's remembered progress animation with its
                        // job when jobs are added or reordered; two jobs with the same id would
                        // break the list, because lazy keys must be unique.
                        items(jobs, key = { it.id }) { job ->
                            JobCard(
                                job = job,
                                onOpen = { onOpen(job) },
                                onCancel = { DownloadService.cancel(ctx, job.id) },
                            )
                        }
                    }
                }
            }
        }

        if (showAccounts) {
            // Shown only while showAccounts is true. Swiping it away or tapping outside clears the
            // flag.
            ModalBottomSheet(
                onDismissRequest = { showAccounts = false },
                containerColor = Ink.raised,
            ) {
                // Sign-in passes the platform's enum name as the extra, and the launcher bumps the
                // tick on any result. Sign-out bumps the tick right after CookieJar.signOut
                // returns.
                AccountsSheet(
                    signedIn = signedIn,
                    onSignIn = { p ->
                        loginLauncher.launch(
                            Intent(ctx, LoginActivity::class.java).putExtra(LoginActivity.EXTRA_PLATFORM, p.name)
                        )
                    },
                    onSignOut = { p -> CookieJar.signOut(ctx, p); accountsTick++ },
                )
            }
        }
    }
}

/**
 * Shows the title row. The accounts button gets a dot when signedInCount is above zero, and the
 * info button asks for the paste hint snackbar.
 */
@Composable
private fun Header(
    signedInCount: Int,
    onAccounts: () -> Unit,
    onInfo: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 12.dp, bottom = 22.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Logo mark
        Box(
            Modifier
                .size(38.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Ink.accent),
            contentAlignment = Alignment.Center
        ) {
            // A fixed letter drawn on the accent tile as the logo.
            Text("V", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // Ink.accent is used as a brush here and as a background elsewhere, so the title is
            // painted with the same fill as the logo tile.
            Text(
                "VidSnap",
                style = TextStyle(
                    brush = Ink.accent,
                    fontSize = 25.sp, fontWeight = FontWeight.Black,
                    letterSpacing = (-0.8).sp,
                )
            )
            // Kept to one line with an ellipsis, so a narrow screen never pushes the two icon
            // buttons out of the row.
            Text("No watermark · TikTok, IG, X, Facebook", color = Ink.muted, fontSize = 10.5.sp,
                overflow = TextOverflow.Ellipsis, maxLines = 1)
        }

        // ── Accounts ──────────────────────────────────────────────────────
        // Optional sign-in for private, followers-only or age-restricted
        // posts; public posts need no account. The dot shows when at least
        // one platform is signed in.
        GhostIcon(
            onClick = onAccounts,
            badge = signedInCount > 0,
            icon = {
                Icon(
                    imageVector = Icons.Filled.Person,
                    contentDescription = "Accounts",
                    modifier = Modifier.size(20.dp),
                    tint = Ink.text,
                )
            },
        )

        Spacer(Modifier.width(8.dp))
        // onInfo launches a coroutine in Home because showSnackbar suspends until the snackbar
        // leaves.
        GhostIcon(
            onClick = onInfo,
            icon = {
                Icon(
                    imageVector = Icons.Filled.Info,
                    contentDescription = "How pasting works",
                    modifier = Modifier.size(20.dp),
                    tint = Ink.text,
                )
            },
        )
    }
}

/**
 * The outer Box is only a container for the overlaid dot. The clip comes before clickable, so the
 * touch ripple stays inside the rounded square.
 */
@Composable
private fun GhostIcon(
    onClick: () -> Unit,
    badge: Boolean = false,
    icon: @Composable () -> Unit,
) {
    Box {
        Box(
            Modifier
                .size(38.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Ink.card)
                .border(1.dp, Ink.line, RoundedCornerShape(12.dp))
                .clickable(onClick = onClick),
            contentAlignment = Alignment.Center
        ) { icon() }
        // Small dot badge in the top-end corner.
        if (badge) {
            // Aligned to the top-end corner of the outer Box, which has the 38dp size of the
            // button, so the dot sits over the button's corner.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(2.dp)
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(Ink.cyan)
            )
        }
    }
}

/**
 * Stateless. Every value comes in as a parameter and every change goes out through a callback, so
 * the activity decides when the text is cleared and when a quality is chosen.
 */
@Composable
private fun Composer(
    linkText: String,
    onLinkChange: (String) -> Unit,
    quality: Quality,
    onQualityChange: (Quality) -> Unit,
    onDownload: () -> Unit,
    canDownload: Boolean,
) {
    // The clip comes before background and border, so both follow the 24dp rounded corners and the
    // padding applies only to the content inside.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Ink.card)
            .border(1.dp, Ink.line, RoundedCornerShape(24.dp))
            .padding(16.dp)
    ) {
        // Link input — one field for any supported app.
        OutlinedTextField(
            value = linkText,
            onValueChange = onLinkChange,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Paste a link", color = Ink.muted) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            shape = RoundedCornerShape(16.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Ink.text,
                unfocusedTextColor = Ink.text,
                focusedContainerColor = Ink.raised,
                unfocusedContainerColor = Ink.raised,
                cursorColor = Ink.cyan,
                focusedBorderColor = Ink.blue,
                unfocusedBorderColor = Ink.line,
            ),
            singleLine = false,
            maxLines = 4,
            minLines = 2,
        )

        // The same 14dp gap is used before the chips and again before the button.
        Spacer(Modifier.height(14.dp))

        // Quality chips — scroll horizontally so they never crowd out the
        // download button.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Chip order follows the Quality enum's declaration order. A chip counts as selected
            // when it is equal to the current quality, so exactly one chip is highlighted.
            Quality.entries.forEach { q ->
                val selected = q == quality
                // The selected chip gets the accent fill without a border, and the others get a
                // raised fill with an outline; both shapes are clipped first so that taps ripple
                // inside the pill.
                Box(
                    Modifier
                        .clip(RoundedCornerShape(50))
                        .then(
                            if (selected) Modifier.background(Ink.accent)
                            else Modifier.background(Ink.raised)
                                .border(1.dp, Ink.line, RoundedCornerShape(50))
                        )
                        .clickable { onQualityChange(q) }
                        .padding(horizontal = 16.dp, vertical = 9.dp)
                ) {
                    // Selected chips switch to white bold text, so the selection shows even in
                    // grayscale.
                    Text(
                        q.label,
                        color = if (selected) Color.White else Ink.muted,
                        fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    )
                }
            }
        }

        // Keeps the chip row and the download button from touching.
        Spacer(Modifier.height(14.dp))

        // Download button
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .then(if (canDownload) Modifier.background(Ink.accent) else Modifier.background(Ink.raised))
                .clickable(enabled = canDownload, onClick = onDownload)
                .padding(vertical = 15.dp),
            contentAlignment = Alignment.Center
        ) {
            // Audio qualities relabel the button "Extract MP3". The text turns muted together with
            // the background whenever canDownload is false.
            Text(
                if (quality.isAudio) "Extract MP3" else "Download",
                color = if (canDownload) Color.White else Ink.muted,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Emits its own 12dp top spacer before the row, so it belongs inside a Column, where that spacer
 * lands above it.
 */
@Composable
fun Banner(message: String, isError: Boolean) {
    // This spacer is why RuntimeStatus wraps the banner in a Column.
    Spacer(Modifier.height(12.dp))
    // Error banners use the danger colour at 12% fill and 35% border, and info banners use cyan at
    // 10% and 30%.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (isError) Ink.danger.copy(alpha = 0.12f) else Ink.cyan.copy(alpha = 0.10f))
            .border(
                1.dp,
                if (isError) Ink.danger.copy(alpha = 0.35f) else Ink.cyan.copy(alpha = 0.30f),
                RoundedCornerShape(14.dp)
            )
            .padding(14.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The text colour follows the same isError choice as the fill and border.
        Text(message, color = if (isError) Ink.danger else Ink.cyan, fontSize = 12.5.sp, lineHeight = 17.sp)
    }
}

/** The engine notice under the composer: preparing while it starts, the reason when it failed. */
@Composable
private fun RuntimeStatus(state: Ytdl.State) {
    // A Column, so that the banner's own top spacer sits above it instead of under it.
    Column {
        // Any state other than FAILED here means the engine is still starting, because READY hides
        // this notice entirely.
        if (state == Ytdl.State.FAILED) {
            // A null Ytdl.initError still yields a readable message through the "unknown error"
            // fallback.
            Banner("The download engine failed to start: ${Ytdl.initError ?: "unknown error"}", isError = true)
        } else {
            // The info-style banner is used while the engine is starting.
            Banner("Preparing the download engine…", isError = false)
        }
    }
}

/**
 * Suspends until the snackbar is dismissed or times out. The app name comes from resources, so the
 * hint matches the name users see in the share sheet.
 */
private suspend fun showPasteHint(snack: SnackbarHostState, ctx: Context) {
    // Only the message is passed, so the snackbar shows no action button.
    snack.showSnackbar(
        "Copy a post's link in TikTok, Instagram, X or Facebook and paste it here, " +
            "or share it to ${ctx.getString(R.string.app_name)}. Several links at once work too."
    )
}

/**
 * A placeholder shown in place of the list whenever JobStore has no jobs.
 */
@Composable
private fun EmptyState() {
    // Its fill and border are faded against the job cards, so the placeholder looks less solid
    // than a real job.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Ink.card.copy(alpha = 0.45f))
            .border(1.dp, Ink.line.copy(alpha = 0.6f), RoundedCornerShape(20.dp))
            .padding(horizontal = 22.dp, vertical = 34.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The headline of the placeholder.
        Text("Nothing downloading", color = Ink.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // A small gap between the headline and the hint.
        Spacer(Modifier.height(6.dp))
        // A hint that mirrors the two ways jobs enter the queue: a share or a pasted link.
        Text(
            "Share a video to VidSnap from any of the four apps, or paste its link above.",
            color = Ink.muted, fontSize = 12.5.sp, lineHeight = 18.sp
        )
    }
}

// ─── Job card ────────────────────────────────────────────────────────────────

@Composable
fun JobCard(job: DlJob, onOpen: () -> Unit, onCancel: () -> Unit) {
    // The platform colour tints the badge text directly and its background at 14% alpha.
    val c = Ink.platform(job.platform)
    // Clamp to a drawable fraction for the bar only; the label shows the
    // real percentage.
    val bar = animateFloatAsState(
        targetValue = if (job.status == Status.DONE) 1f else (job.pct / 100f).coerceIn(0f, 1f),
        label = "progress"
    )
    // The card's outer shell, styled like the composer but with 20dp corners.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Ink.card)
            .border(1.dp, Ink.line, RoundedCornerShape(20.dp))
            .padding(16.dp)
    ) {
        // Top row — platform badge + close
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A small pill behind the platform label.
            Box(
                Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(c.copy(alpha = 0.14f))
                    .padding(horizontal = 9.dp, vertical = 4.dp)
            ) {
                // Locale.US keeps the upper-casing identical on every device, whatever the user's
                // language.
                Text(job.platform.label.uppercase(Locale.US), color = c, fontSize = 9.5.sp,
                    fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
            }
            // Separates the platform pill from the job name.
            Spacer(Modifier.width(10.dp))
            // Weight 1 gives the name all the width left between the badge and the cancel button,
            // and long names end in an ellipsis.
            Text(job.displayName, modifier = Modifier.weight(1f), color = Ink.text,
                fontSize = 13.5.sp, fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis, maxLines = 1)
            // Cancel is offered only while the job is unfinished, so finished jobs never show a
            // control that would call DownloadService.cancel on them.
            if (!job.finished) {
                // A circular 28dp tap target for cancelling the job.
                Box(
                    Modifier
                        .size(28.dp)
                        .clip(CircleShape)
                        .background(Ink.raised)
                        .clickable(onClick = onCancel),
                    contentAlignment = Alignment.Center
                ) {
                    // "Cancel" is the icon's content description for accessibility services.
                    Icon(Icons.Filled.Close, "Cancel",
                        modifier = Modifier.size(15.dp), tint = Ink.muted)
                }
            }
        }

        // Separates the top row from the status area.
        Spacer(Modifier.height(12.dp))

        // Only the final states DONE, ERROR and CANCELED get their own layouts; every other status
        // shares the progress layout.
        when (job.status) {
            // A finished job shows its file, its folder and an Open button.
            Status.DONE -> {
                // A null fileName falls back to "Saved"; an unknown or zero size reads "0 B"
                // through humanSize.
                Text(
                    "${job.fileName ?: "Saved"} · ${humanSize(job.fileSize)}",
                    color = Ink.muted, fontSize = 11.5.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 1
                )
                // A small gap between the file line and the folder line.
                Spacer(Modifier.height(3.dp))
                // The folder text depends only on job.quality.isAudio and is not read from the
                // saved file.
                Text(
                    if (job.quality.isAudio) "Music/VidSnap" else "Movies/VidSnap",
                    color = Ink.cyan, fontSize = 11.sp
                )
                // The warning appears only when the job reports that the post had nothing but a
                // watermarked file.
                if (job.watermarked) {
                    // A gap appears only when the warning is shown.
                    Spacer(Modifier.height(6.dp))
                    // Warning text in the warn colour.
                    Text("Only a watermarked version exists for this post.",
                        color = Ink.warn, fontSize = 11.5.sp)
                }
                // Separates the file details from the Open button.
                Spacer(Modifier.height(10.dp))
                // Tapping calls onOpen, which does nothing for a job without a fileUri.
                Box(
                    Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(Ink.accentSoft)
                        .clickable(onClick = onOpen)
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                ) {
                    // The label of the Open button.
                    Text("Open", color = Ink.text, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                }
            }

            // A failed job shows only its error text.
            Status.ERROR -> {
                // A null error falls back to "Failed".
                Text(job.error ?: "Failed", color = Ink.danger, fontSize = 12.sp, lineHeight = 17.sp)
            }

            // A cancelled job shows only a muted label.
            Status.CANCELED -> {
                // The label of a cancelled job.
                Text("Canceled", color = Ink.muted, fontSize = 12.sp)
            }

            else -> {
                // Queued / probing / running
                val label = when (job.status) {
                    // The three named statuses get fixed text, and any other status falls through
                    // to the percentage label.
                    Status.QUEUED -> "Queued"
                    // The label shown while the job's link is being read.
                    Status.PROBING -> "Reading the link…"
                    // The label shown once the job reaches PROCESSING.
                    Status.PROCESSING -> "Finishing up…"
                    else -> {
                        // toInt truncates: pct 37.9 with etaSeconds 12 reads "37%  ·  12s left",
                        // and an eta of zero or less shows only "37%".
                        val pct = "${job.pct.toInt()}%"
                        if (job.etaSeconds > 0) "$pct  ·  ${job.etaSeconds}s left" else pct
                    }
                }
                // The chosen label sits above the bar in muted text.
                Text(label, color = Ink.muted, fontSize = 11.5.sp)
                // A gap between the label and the bar.
                Spacer(Modifier.height(9.dp))
                // The grey track; the filled bar is drawn inside it.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(5.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Ink.raised)
                ) {
                    // A zero fraction still draws a 12% stub, so queued or probing jobs show an
                    // empty but visible bar rather than nothing.
                    Box(
                        Modifier
                            .fillMaxWidth(if (bar.value <= 0f) 0.12f else bar.value)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(50))
                            .background(Ink.accent)
                    )
                }
            }
        }
    }
}

// ─── Accounts sheet ──────────────────────────────────────────────────────────

/**
 * One row per platform; tapping a row signs in or out of that platform.
 */
@Composable
private fun AccountsSheet(
    signedIn: Set<Platform>,
    onSignIn: (Platform) -> Unit,
    onSignOut: (Platform) -> Unit,
) {
    // Lists the four platforms with their sign-in state. Each row calls onSignOut when the
    // platform is signed in and onSignIn otherwise, and the caller refreshes the signedIn set.
    Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 32.dp)) {
        // The same section label style as "QUEUE".
        Text("ACCOUNTS", style = sectionLabel)
        // A small gap under the section label.
        Spacer(Modifier.height(8.dp))
        // A note explaining that an account is optional and what is stored.
        Text(
            "Public posts download without any account — you don't need this. " +
            "Sign in only for something private, followers-only, or age-restricted. " +
            "You sign in to the platform itself; VidSnap keeps only the session cookie " +
            "on this phone.",
            color = Ink.muted, fontSize = 12.5.sp, lineHeight = 18.sp,
        )
        // Separates the note from the platform rows.
        Spacer(Modifier.height(18.dp))

        // A fixed list rather than Platform.entries, so only these four platforms appear, in this
        // order, whatever else the enum holds.
        listOf(Platform.INSTAGRAM, Platform.FACEBOOK, Platform.X, Platform.TIKTOK).forEach { p ->
            val active = p in signedIn
            // The clickable reads active as captured at composition, so a row acts on the state it
            // shows until the tick refresh recomposes it.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 10.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Ink.card)
                    .border(1.dp, Ink.line, RoundedCornerShape(16.dp))
                    .clickable { if (active) onSignOut(p) else onSignIn(p) }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The dot is cyan for signed in and the line colour otherwise.
                Box(
                    Modifier.size(9.dp).clip(CircleShape)
                        .background(if (active) Ink.cyan else Ink.line)
                )
                // A gap between the dot and the platform text.
                Spacer(Modifier.width(12.dp))
                // Weight 1 pushes the action text to the row's end.
                Column(Modifier.weight(1f)) {
                    // The platform's display label.
                    Text(p.label, color = Ink.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    // The status line under the platform name.
                    Text(
                        if (active) "Signed in" else "Not signed in",
                        color = if (active) Ink.cyan else Ink.muted, fontSize = 11.5.sp,
                    )
                }
                // The action text describes what a tap will do, which is the opposite of the
                // current state.
                Text(
                    if (active) "Sign out" else "Sign in",
                    color = if (active) Ink.muted else Ink.blue,
                    fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

// ─── Helpers ─────────────────────────────────────────────────────────────────

private fun humanSize(bytes: Long): String {
    // Zero or negative sizes all read "0 B".
    if (bytes <= 0) return "0 B"
    // GB is the largest unit; larger sizes stay in GB, so 2 TiB reads "2048.0 GB".
    val units = arrayOf("B", "KB", "MB", "GB")
    // Double division keeps the fraction needed for the one-decimal formats.
    var v = bytes.toDouble()
    // The index into units, which rises by one per division by 1024.
    var i = 0
    // Divides by 1024 until the value is below 1024 or GB is reached: 5,242,880 gives 5120 then
    // 5.0, so "5.0 MB", and 1536 gives "1.5 KB".
    while (v >= 1024 && i < units.lastIndex) { v /= 1024; i++ }
    // Bytes print without decimals, so 800 reads "800 B"; Locale.US fixes the decimal separator as
    // a dot.
    return if (i == 0) "%.0f %s".format(Locale.US, v, units[i])
    else "%.1f %s".format(Locale.US, v, units[i])
}
