/*
 * Draws one media post card. The header shows the uploader's avatar and name, an icon for the
 * media type, the title, and chips for the linked client and task. Below it come the media, a row
 * of like, comment and download buttons (plus delete for admins or the uploader), and an upload
 * date line. The class is itself a composable function of ColumnScope, so a caller passes an
 * instance as card content and Compose runs invoke. Data flows in from the entity and the State
 * holders. Taps flow out through viewModel.toggleLike, the comment and deletion MutableState
 * holders, and a coroutine that signs the URL and then starts a download. Each button keeps its
 * own pressed flag, which drives a spring scale and is cleared by that animation's finished
 * listener.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.local.ClientEntity
import com.example.data.local.MediaEntity
import com.example.data.local.TaskEntity
import com.example.data.local.UserEntity
import com.example.ui.MainViewModel
import com.example.ui.components.MediaDisplayContainer
import com.example.ui.components.UserAvatar
import com.example.util.CloudSyncManager
import com.example.util.JalaliCalendarHelper
import com.example.util.getSignedMediaUrl
import com.example.util.toPersianDigits

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Card body used as a composable lambda taking the card's ColumnScope. Every piece of shared state
 * arrives through the constructor, so the card only reads those states or writes the two
 * MutableState holders it is given.
 */
class MediaCardContent(
    private val item: MediaEntity,
    private val isDark: Boolean,
    private val uploaderUser: UserEntity?,
    private val uploaderName: String,
    private val allClients: State<List<ClientEntity>>,
    private val appLanguage: State<String>,
    private val allTasks: State<List<TaskEntity>>,
    private val viewModel: MainViewModel,
    private val currentUser: State<UserEntity?>,
    private val activeCommentItemId: MutableState<String?>,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val mediaItemToDelete: MutableState<MediaEntity?>
) : @Composable (ColumnScope) -> Unit {
    /**
     * Runs on every recomposition of the card. The like and comment strings are parsed under
     * remember, keyed by the raw text, so they are split again only when the stored text changes.
     */
    @Composable
    override fun invoke(cardScope: ColumnScope) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // Header
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Avatar
                UserAvatar(
                    user = uploaderUser,
                    size = 38.dp
                )

                Spacer(modifier = Modifier.width(10.dp))

                // weight(1f) gives this column the width left over after the avatar and the tag
                // column, which pushes the client and task chips to the row's end.
                Column(
                    modifier = Modifier.weight(1f)
                ) {
                    // Upper-casing with Locale.ROOT makes the checks below ignore the device's
                    // case rules. For example, "image/png" becomes "IMAGE/PNG" and matches
                    // contains("IMAGE").
                    val type = item.type.uppercase(Locale.ROOT)
                    // Checks the type, then the title's extension, then the URL. The URL check
                    // uses contains, so a URL such as ".../report.pdf?x=1" still counts. This flag
                    // only sets the red tint; the icon comes from the when below.
                    val isPdfOrDoc = type == "PDF" || type.contains("PDF") || type == "DOC" || type == "DOCUMENT" || item.title.lowercase(Locale.ROOT).endsWith(".pdf") || item.url.lowercase(
                        Locale.ROOT
                    ).contains(".pdf")
                    // Branches are tried in order, so a type that matches several takes the first:
                    // "AUDIO_MP4" gets the speaker icon, not the camera. Types that match none
                    // also get the PDF icon, but keep the primary tint unless isPdfOrDoc is true.
                    // A title ending in ".pdf" with type "IMAGE" gets the image icon tinted red.
                    val iconVector = when {
                        type == "MP3" || type.contains("MP3") || type.contains("AUDIO") -> Icons.Default.VolumeUp
                        type == "JPG" || type == "JPEG" || type == "PNG" || type == "IMAGE" || type.contains("IMAGE") || type.contains("PHOTO") -> Icons.Default.Image
                        type == "MP4" || type == "VIDEO" || type.contains("MP4") || type.contains("VIDEO") -> Icons.Default.Videocam
                        isPdfOrDoc -> Icons.Default.PictureAsPdf
                        else -> Icons.Default.PictureAsPdf
                    }

                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Text(
                            text = uploaderName,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // The upper-cased type string doubles as the icon's accessibility
                        // description.
                        Icon(
                            imageVector = iconVector,
                            contentDescription = type,
                            modifier = Modifier.size(16.dp),
                            tint = if (isPdfOrDoc) Color(0xFFEF4444) else MaterialTheme.colorScheme.primary
                        )
                    }
                    // The media title appears under the uploader's name, smaller and dimmed to 80%
                    // alpha.
                    Text(
                        text = item.title,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f),
                        fontSize = 11.sp
                    )
                }

                // Show associated client and task tags
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.End
                ) {
                    // Show associated client assignment
                    val client = allClients.value.find { it.clientCode == item.clientTag }
                    // find returns the first client whose clientCode equals clientTag. If none
                    // matches, no chip is drawn, and the column can end up empty when no task
                    // matches either.
                    if (client != null) {
                        Box(
                            modifier = Modifier
                                .background(
                                    MaterialTheme.colorScheme.primaryContainer.copy(
                                        alpha = 0.25f
                                    ),
                                    RoundedCornerShape(12.dp)
                                )
                                .border(
                                    1.dp,
                                    MaterialTheme.colorScheme.primary.copy(alpha = 0.4f),
                                    RoundedCornerShape(12.dp)
                                )
                                .padding(horizontal = 10.dp, vertical = 5.dp)
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Person,
                                    contentDescription = null,
                                    modifier = Modifier.size(13.dp),
                                    tint = MaterialTheme.colorScheme.primary
                                )
                                // Only the exact language value "FA" selects the Persian label;
                                // any other value gets the English one.
                                Text(
                                    text = if (appLanguage.value == "FA") "مشتری: ${client.clientName}" else "Client: ${client.clientName}",
                                    color = MaterialTheme.colorScheme.primary,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }

                    // Show associated task assignment
                    val task = allTasks.value.find { it.id == item.associatedTaskId }
                    // Same pattern as the client chip: the first task whose id equals
                    // associatedTaskId, and no chip when nothing matches.
                    if (task != null) {
                        Box(
                            modifier = Modifier
                                .background(
                                    MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.25f),
                                    RoundedCornerShape(12.dp)
                                )
                                .border(
                                    1.dp,
                                    MaterialTheme.colorScheme.secondary.copy(alpha = 0.4f),
                                    RoundedCornerShape(12.dp)
                                )
                                .padding(horizontal = 10.dp, vertical = 5.dp)
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Icon(
                                    imageVector = Icons.Default.List,
                                    contentDescription = null,
                                    modifier = Modifier.size(13.dp),
                                    tint = MaterialTheme.colorScheme.secondary
                                )
                                Text(
                                    text = if (appLanguage.value == "FA") "وظیفه: ${task.title}" else "Task: ${task.title}",
                                    color = MaterialTheme.colorScheme.secondary,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }
            }

            // Dynamic Media area
            MediaDisplayContainer(
                url = item.url,
                type = item.type,
                isDark = isDark,
                isExpanded = false
            )

            // Buttons row: Like, Comment, Download, Delete
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Left section of action buttons (Like, Comment)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // 1. Like button with animated scale feedback and counts
                    val userEmail = currentUser.value?.email ?: ""
                    val likesList =
                        remember(item.likes) { item.likes.split(",").map { it.trim() }.filter { it.isNotEmpty() } }
                    // Matching is exact and case-sensitive against the trimmed entries. A user
                    // without an email is never shown as having liked the item.
                    val isLikedByMe = userEmail.isNotEmpty() && likesList.contains(userEmail)
                    // The count is the number of entries, so an email stored twice is counted
                    // twice.
                    val likesCount = likesList.size

                    // The pressed flag is remembered per card in the composition and is separate
                    // from whether the item is liked.
                    var likeButtonPressed by remember { mutableStateOf(false) }
                    // The pressed state wins over the liked state. A tap pops the heart to 1.35;
                    // once the pop finishes, the scale settles back to 1.15 if the item is liked,
                    // or to 1.0 if not.
                    val targetLikeScale = when {
                        likeButtonPressed -> 1.35f
                        isLikedByMe -> 1.15f
                        else -> 1.0f
                    }
                    // finishedListener runs when the spring reaches its target. Clearing the
                    // pressed flag there retargets the animation, which gives the pop-then-settle
                    // effect. The check keeps the listener from writing the flag when it is
                    // already false.
                    val likeScaleAnimated by animateFloatAsState(
                        targetValue = targetLikeScale,
                        animationSpec = spring(
                            dampingRatio = Spring.DampingRatioMediumBouncy,
                            stiffness = Spring.StiffnessLow
                        ),
                        finishedListener = {
                            if (likeButtonPressed) likeButtonPressed = false
                        }
                    )

                    // The lambda is rebuilt when the email, view model or item changes, so a tap
                    // never acts on a stale item. It writes likeButtonPressed through the
                    // remembered state delegate.
                    val likeAction: () -> Unit = remember(userEmail, viewModel, item) {
                        {
                            // Without an email the tap does nothing at all: no animation and no
                            // toggle.
                            if (userEmail.isNotEmpty()) {
                                likeButtonPressed = true
                                // The card does not change its own like state. The heart and count
                                // update only when a new item with a changed likes string is
                                // passed in.
                                viewModel.toggleLike(userEmail, item)
                            }
                        }
                    }

                    IconButton(
                        onClick = likeAction,
                        modifier = Modifier.scale(likeScaleAnimated)
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Icon(
                                imageVector = if (isLikedByMe) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                                contentDescription = "Like",
                                tint = if (isLikedByMe) Color(0xFFFF4D4D) else MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.size(22.dp)
                            )
                            // A zero count is hidden, leaving only the heart icon.
                            if (likesCount > 0) {
                                Text(
                                    text = likesCount.toString(),
                                    color = if (isLikedByMe) Color(0xFFFF4D4D) else MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }

                    // 2. Comment button with animated scale feedback and counts
                    val commentsList = remember(item.comments) {
                        // A blank string skips the split entirely and yields no comments.
                        if (item.comments.isBlank()) emptyList() else {
                            // Example: "alice|Hi|||bob|Hello|there" splits on "|||" into two
                            // pieces, which become the pairs (alice, Hi) and (bob, Hello|there).
                            item.comments.split("|||").mapNotNull { str ->
                                val parts = str.split("|", limit = 2)
                                // limit = 2 splits only at the first "|", so any later bars stay
                                // in the second part. Pieces without a "|" are dropped and not
                                // counted.
                                if (parts.size == 2) parts[0] to parts[1] else null
                            }
                        }
                    }
                    // The card uses only the number of comments; the parsed pairs themselves are
                    // not shown here.
                    val commentsCount = commentsList.size

                    var commentButtonPressed by remember { mutableStateOf(false) }
                    // The comment button has no resting "active" size, only 1.35 while pressed and
                    // 1.0 otherwise.
                    val targetCommentScale = if (commentButtonPressed) 1.35f else 1.0f
                    val commentScaleAnimated by animateFloatAsState(
                        targetValue = targetCommentScale,
                        animationSpec = spring(
                            dampingRatio = Spring.DampingRatioMediumBouncy,
                            stiffness = Spring.StiffnessLow
                        ),
                        finishedListener = {
                            if (commentButtonPressed) commentButtonPressed = false
                        }
                    )

                    // The lambda is keyed on the item alone. activeCommentItemId is a constructor
                    // field, so every tap writes to the same holder.
                    val commentAction: () -> Unit = remember(item) {
                        {
                            commentButtonPressed = true
                            // The shared holder stores at most one id. Tapping the same card again
                            // clears it, and tapping another card's button replaces it with that
                            // card's id.
                            activeCommentItemId.value = if (activeCommentItemId.value == item.id) {
                                null
                            } else {
                                item.id
                            }
                        }
                    }

                    IconButton(
                        onClick = commentAction,
                        modifier = Modifier.scale(commentScaleAnimated)
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Default.ChatBubbleOutline,
                                contentDescription = "Comment",
                                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.size(21.dp)
                            )
                            if (commentsCount > 0) {
                                Text(
                                    text = commentsCount.toString(),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }
                }

                // Right section of action buttons (Download, Delete)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // 3. Download button with animated scale feedback
                    var downloadButtonPressed by remember { mutableStateOf(false) }
                    // The download button has the same pop-and-reset scale as the comment button,
                    // driven by its own pressed flag.
                    val targetDownloadScale = if (downloadButtonPressed) 1.35f else 1.0f
                    val downloadScaleAnimated by animateFloatAsState(
                        targetValue = targetDownloadScale,
                        animationSpec = spring(
                            dampingRatio = Spring.DampingRatioMediumBouncy,
                            stiffness = Spring.StiffnessLow
                        ),
                        finishedListener = {
                            if (downloadButtonPressed) downloadButtonPressed = false
                        }
                    )

                    // The remember key is the appLanguage State object, not its value. The lambda
                    // therefore reads appLanguage.value when the coroutine runs and picks up the
                    // current language.
                    val downloadAction: () -> Unit = remember(context, item, appLanguage, coroutineScope) {
                        {
                            downloadButtonPressed = true
                            // The work runs in the coroutine scope supplied by the caller, so it
                            // lives only as long as that scope. The pop animation starts at once,
                            // whatever the download's outcome.
                            coroutineScope.launch {
                                // The stored URL is exchanged for a signed one before anything
                                // else. startMediaDownload gets that signed URL, never item.url
                                // directly.
                                val signedUrl = CloudSyncManager.getSignedMediaUrl(item.url)
                                // The type and title go along with the URL, and the language is
                                // passed as its current string value.
                                startMediaDownload(context, signedUrl, item.type, item.title, appLanguage.value)
                            }
                        }
                    }

                    IconButton(
                        onClick = downloadAction,
                        modifier = Modifier.scale(downloadScaleAnimated)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Download,
                            contentDescription = "Download",
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.size(20.dp)
                        )
                    }

                    // 4. Delete button (admin or uploader only)
                    val isAdmin = viewModel.isAdmin
                    val isUploader =
                        currentUser.value?.email != null && currentUser.value?.email.equals(item.uploaderEmail, ignoreCase = true)
                    // The pressed flag and animation are created inside this branch. If the button
                    // is hidden and later shown again, they start fresh.
                    if (isAdmin || isUploader) {
                        var deleteButtonPressed by remember { mutableStateOf(false) }
                        val targetDeleteScale = if (deleteButtonPressed) 1.35f else 1.0f
                        val deleteScaleAnimated by animateFloatAsState(
                            targetValue = targetDeleteScale,
                            animationSpec = spring(
                                dampingRatio = Spring.DampingRatioMediumBouncy,
                                stiffness = Spring.StiffnessLow
                            ),
                            finishedListener = {
                                if (deleteButtonPressed) deleteButtonPressed = false
                            }
                        )

                        // The tap does not delete anything. It places the item in
                        // mediaItemToDelete and leaves the removal to whatever reads that holder.
                        val deleteAction: () -> Unit = remember(item) {
                            {
                                deleteButtonPressed = true
                                mediaItemToDelete.value = item
                            }
                        }

                        IconButton(
                            onClick = deleteAction,
                            modifier = Modifier.scale(deleteScaleAnimated)
                        ) {
                            Icon(
                                imageVector = Icons.Default.Delete,
                                contentDescription = "Delete",
                                tint = Color(0xFFEF4444),
                                modifier = Modifier.size(20.dp)
                            )
                        }
                    }
                }
            }

            // A thin, nearly transparent line (8% alpha) separates the actions from the date
            // footer.
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 2.dp),
                thickness = 0.5.dp,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
            )

            // Upload date and time below the buttons
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp, top = 2.dp, end = 12.dp, bottom = 12.dp),
                horizontalArrangement = if (appLanguage.value == "FA") Arrangement.End else Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The same locale is used by both the English date formatter and the time
                // formatter below.
                val locale = if (appLanguage.value == "FA") Locale("fa") else Locale.ENGLISH

                // Keyed on the timestamp and the language, so the text is rebuilt when either
                // changes.
                val dateText = remember(item.timestamp, appLanguage.value) {
                    try {
                        if (appLanguage.value == "FA") {
                            // Calendar.getInstance uses the device's default time zone, so the
                            // shown day follows local time, not UTC.
                            val cal = Calendar.getInstance()
                            cal.timeInMillis = item.timestamp
                            val year = cal.get(Calendar.YEAR)
                            // Calendar.MONTH counts from zero, so January is 0 and becomes 1 here
                            // before conversion.
                            val month = cal.get(Calendar.MONTH) + 1
                            val day = cal.get(Calendar.DAY_OF_MONTH)
                            // The converter takes the Gregorian year, month and day. Its result is
                            // shown as the day, the Jalali month name and the year, separated by
                            // spaces.
                            val j = JalaliCalendarHelper.convertModernGregorianToJalali(year, month, day)
                            "${j.day} ${JalaliCalendarHelper.getJalaliMonthName(j.month)} ${j.year}"
                        } else {
                            // The English pattern gives a two-digit day, the short month name and
                            // a four-digit year.
                            SimpleDateFormat("dd MMM yyyy", locale).format(Date(item.timestamp))
                        }
                    } catch (e: Exception) {
                        ""
                    }
                }

                val timeText = remember(item.timestamp, appLanguage.value) {
                    try {
                        // "HH:mm" is a 24-hour clock with two-digit hours and minutes; a failure
                        // yields an empty time.
                        SimpleDateFormat("HH:mm", locale).format(Date(item.timestamp))
                    } catch (e: Exception) {
                        ""
                    }
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Default.DateRange,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
                    )

                    // In Persian both parts go through toPersianDigits before they are joined with
                    // a bullet. English joins the date and time with "at".
                    Text(
                        text = if (appLanguage.value == "FA") "بارگذاری شده در ${dateText.toPersianDigits(
                            true
                        )} • ساعت ${timeText.toPersianDigits(true)}"
                        else "Uploaded: $dateText at $timeText",
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.65f),
                        fontSize = 10.5.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }

}
