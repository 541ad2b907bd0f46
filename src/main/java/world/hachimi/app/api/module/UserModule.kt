/*
 * Wraps the user endpoints: reading a public profile by uid, searching users, and changing the
 * signed-in user's name, bio or avatar. profile and search pass false as their flag; updateProfile
 * and uploadAvatar pass true.
 */
package world.hachimi.app.api.module

import io.ktor.client.content.ProgressListener
import kotlinx.io.Source
import kotlinx.serialization.Serializable
import world.hachimi.app.api.ApiClient
import world.hachimi.app.api.CommonError
import world.hachimi.app.api.WebResp

class UserModule(private val client: ApiClient) {
    @Serializable
    data class ProfileReq(val uid: Long)

    @Serializable
    data class PublicUserProfile(val uid: Long, val username: String, val avatarUrl: String?, val bio: String?)

    /** Null fields stay unchanged. */
    @Serializable
    data class UpdateProfileReq(val username: String? = null, val bio: String? = null)

    @Serializable
    data class SearchReq(val q: String, val limit: Int? = null, val offset: Int? = null)

    /**
     * Hits are whole public profiles; total is a Long, as in the song search.
     */
    @Serializable
    data class SearchResp(val hits: List<PublicUserProfile>, val total: Long)

    suspend fun profile(req: ProfileReq): WebResp<PublicUserProfile, CommonError> =
        client.profileGet(false, "/user/profile", req)

    /** Changes the signed-in user's profile. */
    suspend fun updateProfile(req: UpdateProfileReq): WebResp<Unit, CommonError> =
        client.updateProfilePost(true, "/user/update_profile", req)

    /**
     * The response holds no data, so the new avatar URL is learned only by reading the profile
     * again.
     */
    suspend fun uploadAvatar(filename: String, source: Source, listener: ProgressListener): WebResp<Unit, CommonError> =
        client.postAvatarUpload(true, "/user/set_avatar", listener, filename, source)

    suspend fun search(req: SearchReq): WebResp<SearchResp, CommonError> =
        client.searchRequest(false, "/user/search", req)
}
