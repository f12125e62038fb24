/*
 * Client side of the behaviors and dialogs in com.welremex.quickbuild.web. Needs jQuery and jQuery
 * UI (draggable, droppable, sortable, dialog). The page functions loadPopup, unloadPopup, onDrop
 * and closeDialog are rendered by BasePage and call back to the server.
 */

/* Lazily loaded popups. The server renders a popup into a placeholder appended to the body, and
 * then calls show. */
var qbPopup = {

	bind: function(triggerId, triggerPath, hover) {
		var $trigger = $('#' + triggerId);
		$trigger.unbind('.qbpopup');
		$trigger.data('qbPath', triggerPath);
		if (hover) {
			$trigger.bind('mouseenter.qbpopup', function() {
				$trigger.data('qbHover', true);
				clearTimeout($trigger.data('qbHideTimer'));
				qbPopup.load(triggerId);
			});
			$trigger.bind('mouseleave.qbpopup', function() {
				$trigger.data('qbHover', false);
				qbPopup.hideLater(triggerId);
			});
		} else {
			$trigger.bind('click.qbpopup', function() {
				if ($trigger.data('qbPopupId'))
					qbPopup.hide(triggerId);
				else
					qbPopup.load(triggerId);
				return false;
			});
		}
	},

	load: function(triggerId) {
		var $trigger = $('#' + triggerId);
		if (!$trigger.data('qbPopupId') && !$trigger.data('qbLoading')) {
			$trigger.data('qbLoading', true);
			loadPopup($trigger.data('qbPath'));
		}
	},

	show: function(triggerId, popupId, hover, alignToId, targetX, targetY, popupX, popupY) {
		var $trigger = $('#' + triggerId);
		var $popup = $('#' + popupId);
		$trigger.data('qbLoading', false);
		$trigger.data('qbPopupId', popupId);
		$popup.addClass('popup').css({position: 'absolute', zIndex: 1000}).show();

		var $target = alignToId ? $('#' + alignToId) : $trigger;
		if ($target.length == 0)
			$target = $trigger;
		var offset = $target.offset();
		var left = offset.left + $target.outerWidth() * targetX / 100 - $popup.outerWidth() * popupX / 100;
		var top = offset.top + $target.outerHeight() * targetY / 100 - $popup.outerHeight() * popupY / 100;
		$popup.css({left: Math.max(0, left) + 'px', top: Math.max(0, top) + 'px'});

		// Clicking an entry of a menu closes the menu. An Ajax entry has queued its own request
		// already, so the popup is unloaded on the server after it is handled. An entry that loads
		// a page is not queued: the popup is only removed here, and the next full render of the
		// page drops it on the server.
		$popup.find('.menu a, .menu [onclick]').click(function() {
			var $entry = $(this);
			var onclick = String($entry.attr('onclick') || '');
			var href = $entry.is('a') ? String($entry.attr('href') || '') : '';
			if (onclick.indexOf('wicketAjax') == -1 && (onclick.indexOf('location.href') != -1 
					|| href != '' && href.charAt(0) != '#' && href.indexOf('javascript:') != 0))
				setTimeout(function() {qbPopup.closed(triggerId, popupId);}, 0);
			else
				setTimeout(function() {qbPopup.hide(triggerId);}, 0);
		});

		if (hover) {
			$popup.bind('mouseenter', function() {
				$trigger.data('qbHover', true);
				clearTimeout($trigger.data('qbHideTimer'));
			});
			$popup.bind('mouseleave', function() {
				$trigger.data('qbHover', false);
				qbPopup.hideLater(triggerId);
			});
			if (!$trigger.data('qbHover'))
				qbPopup.hideLater(triggerId);
		} else {
			$(document).bind('mousedown.qbpopup' + triggerId, function(e) {
				if ($(e.target).closest('#' + popupId).length == 0 && $(e.target).closest('#' + triggerId).length == 0)
					qbPopup.hide(triggerId);
			});
		}
	},

	hideLater: function(triggerId) {
		var $trigger = $('#' + triggerId);
		clearTimeout($trigger.data('qbHideTimer'));
		$trigger.data('qbHideTimer', setTimeout(function() {
			if (!$trigger.data('qbHover'))
				qbPopup.hide(triggerId);
		}, 300));
	},

	/* Hides the popup and tells the server to drop it. */
	hide: function(triggerId) {
		var $trigger = $('#' + triggerId);
		if ($trigger.data('qbPopupId')) {
			qbPopup.closed(triggerId, $trigger.data('qbPopupId'));
			unloadPopup($trigger.data('qbPath'));
		}
	},

	/* Removes the popup from the page; the server has dropped it already. */
	closed: function(triggerId, popupId) {
		var $trigger = $('#' + triggerId);
		$('#' + popupId).remove();
		$trigger.removeData('qbPopupId');
		$trigger.data('qbLoading', false);
		$(document).unbind('mousedown.qbpopup' + triggerId);
	}

};

/* Modal dialogs. Closing one in the browser tells the server to drop it. */
var qbDialog = {

	open: function(dialogId, dialogPath, title, width, dialogClass, resizable) {
		var options = {title: title, modal: true, resizable: resizable, dialogClass: dialogClass,
			close: function() {
				var $dialog = $(this);
				if (!$dialog.data('qbClosing'))
					closeDialog(dialogPath);
				$dialog.dialog('destroy').remove();
			}};
		if (width != 0)
			options.width = width;
		$('#' + dialogId).dialog(options);
	},

	close: function(dialogId) {
		var $dialog = $('#' + dialogId);
		if ($dialog.length != 0) {
			$dialog.data('qbClosing', true);
			$dialog.dialog('close');
		}
	}

};

/* Drag and drop. The drop target reports the drag data of the dropped element to the server. */
var qbDnd = {

	drag: function(id, dragData, label) {
		var options = {appendTo: 'body', revert: 'invalid', zIndex: 2000, distance: 3};
		if (label) {
			options.helper = function() {
				return $('<div class="drag-helper"></div>').text(label);
			};
			options.cursorAt = {left: -8, top: -8};
		} else {
			options.helper = 'clone';
		}
		$('#' + id).data('qbDragData', dragData).draggable(options);
	},

	drop: function(id, dropPath, accept) {
		$('#' + id).droppable({accept: accept, tolerance: 'pointer', greedy: true, hoverClass: 'drop-hover',
			drop: function(event, ui) {
				var dragData = ui.draggable.data('qbDragData');
				if (dragData != null)
					onDrop(dragData, dropPath);
			}});
	}

};

/* Sortable lists. The callback receives the list and item index before and after the move. */
var qbSort = {

	init: function(id, options, callback) {
		var $component = $('#' + id);
		var $lists = options.sortable ? $component.find(options.sortable) : $component;
		var itemsFilter = options.items ? options.items.replace(/^\s*>\s*/, '') : '*';
		var placeholders = '.ui-sortable-placeholder' + (options.placeholder ? ', .' + options.placeholder : '');
		var itemIndex = options.itemIndex || function(ui) {
			return ui.item.parent().children(itemsFilter).not(placeholders).index(ui.item);
		};
		var listIndex = function(item) {
			var parent = item.parent();
			while (parent.length != 0 && $lists.index(parent[0]) == -1)
				parent = parent.parent();
			return parent.length != 0 ? $lists.index(parent[0]) : 0;
		};
		var sortableOptions = {
			start: function(event, ui) {
				ui.item.data('qbSortFrom', [listIndex(ui.item), itemIndex(ui)]);
			},
			stop: function(event, ui) {
				var from = ui.item.data('qbSortFrom');
				var to = [listIndex(ui.item), itemIndex(ui)];
				if (from && (from[0] != to[0] || from[1] != to[1]))
					callback(from[0], from[1], to[0], to[1]);
			}
		};
		var names = ['items', 'handle', 'connectWith', 'placeholder', 'distance', 'change', 'update'];
		for (var i = 0; i < names.length; i++) {
			if (options[names[i]] != null)
				sortableOptions[names[i]] = options[names[i]];
		}
		if ($lists.data('sortable'))
			$lists.sortable('destroy');
		$lists.sortable(sortableOptions);
	}

};
