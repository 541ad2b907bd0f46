/*
 * Registers each screen's view model with Koin, so UI code can obtain one through Koin's view
 * model lookup; each factory builds its view model from dependencies resolved by type when the
 * view model is created.
 */
package world.hachimi.app.di

import org.koin.core.module.Module
import org.koin.core.module.dsl.viewModel
import world.hachimi.app.api.ApiClient
import world.hachimi.app.model.AuthViewModel
import world.hachimi.app.model.ForgetPasswordViewModel
import world.hachimi.app.model.GlobalStore
import world.hachimi.app.model.MainViewModel
import world.hachimi.app.model.MyArtworkViewModel
import world.hachimi.app.model.PlaylistDetailViewModel
import world.hachimi.app.model.PlaylistViewModel
import world.hachimi.app.model.PublishViewModel
import world.hachimi.app.model.RecentPlayViewModel
import world.hachimi.app.model.ReviewDetailViewModel
import world.hachimi.app.model.ReviewViewModel
import world.hachimi.app.model.SearchViewModel
import world.hachimi.app.model.UserSpaceViewModel
import world.hachimi.app.storage.MyDataStore

/**
 * Being an extension on Module lets the caller pick the module; ApiClient, GlobalStore and
 * MyDataStore must be defined in a loaded module, or Koin fails when a view model needing them is
 * first requested.
 */
fun Module.applyViewModels(){
    viewModel {
        MainViewModel(get<ApiClient>(),get<GlobalStore>())
    }
    viewModel {
        // The only view model here that also receives MyDataStore.
        AuthViewModel(get<ApiClient>(),get<MyDataStore>(),get<GlobalStore>())
    }
    viewModel {
        // Arguments are positional, so each explicit get type must follow this constructor's
        // order, which differs between view models.
        PublishViewModel(get<GlobalStore>(),get<ApiClient>())
    }
    viewModel {
        MyArtworkViewModel(get<GlobalStore>(),get<ApiClient>())
    }
    viewModel {
        SearchViewModel(get<GlobalStore>(),get<ApiClient>())
    }
    viewModel {
        UserSpaceViewModel(get<ApiClient>(),get<GlobalStore>())
    }
    viewModel {
        PlaylistViewModel(get<ApiClient>(),get<GlobalStore>())
    }
    viewModel {
        PlaylistDetailViewModel(get<ApiClient>(),get<GlobalStore>())
    }
    viewModel {
        RecentPlayViewModel(get<GlobalStore>(),get<ApiClient>())
    }
    viewModel {
        ReviewViewModel(get<ApiClient>(),get<GlobalStore>())
    }
    viewModel {
        ReviewDetailViewModel(get<ApiClient>(),get<GlobalStore>())
    }
    viewModel {
        ForgetPasswordViewModel(get<ApiClient>(),get<GlobalStore>())
    }
}
